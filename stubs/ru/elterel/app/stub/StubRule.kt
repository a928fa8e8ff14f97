/*
 * JUnit rule for the start command and the tests: starts StubServer and hands MainActivity a client bound to
 * it before the activity is launched (give it a lower rule order than the compose rule). A test may make
 * requests fail through its own `fail` predicate; `requests` lists the URLs the app asked for.
 */
package ru.elterel.app.stub

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import okhttp3.HttpUrl
import org.junit.rules.ExternalResource
import ru.elterel.app.MainActivity

class StubRule(@Volatile var fail: (HttpUrl) -> Boolean = { false }) : ExternalResource() {
    lateinit var server: StubServer
    val requests = CopyOnWriteArrayList<HttpUrl>()

    override fun before() {
        server = StubServer()
        MainActivity.http = server.client().newBuilder().addInterceptor { chain ->
            val url = chain.request().url
            requests += url
            if (fail(url)) throw IOException("stub: ${url.encodedPath} failed")
            chain.proceed(chain.request())
        }.build()
    }

    override fun after() = server.close()
}

/** MainActivity under the compose rule, its effects resumed on the main looper as on a device. */
@OptIn(ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
