/*
 * The start command (README): MainActivity under Robolectric against StubServer, on a phone and on a TV.
 * Prints the texts the home screen shows and writes target/home-phone.png and target/home-tv.png.
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package ru.elterel.app.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.test.core.app.ApplicationProvider
import coil3.ImageLoader
import coil3.SingletonImageLoader
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.elterel.app.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /** Robolectric's native graphics abort when first reached off the main thread: coil decodes on it here. */
    @get:Rule(order = 0) val graphics = object : ExternalResource() {
        override fun before() = SingletonImageLoader.setUnsafe(
            ImageLoader.Builder(ApplicationProvider.getApplicationContext()).decoderCoroutineContext(Dispatchers.Main).build())
    }
    @get:Rule(order = 1) val stub = StubRule()
    /** The test dispatcher's own rule, not appRule(): under it coil loads the posters for the picture. */
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun phone() = show("phone")

    @Test @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi") fun tv() = show("tv")

    private fun show(name: String) {
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Популярные фильмы").fetchSemanticsNodes().isNotEmpty() }
        repeat(10) { // the posters come from coil's own threads
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.waitForIdle()
        }
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("== home, $name:\n" + texts.joinToString("\n"))
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/home-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: target/home-$name.png")
    }
}
