/*
 * Tests RemoteConfig.parse on window.APP_CONFIG scripts built by js, and RemoteConfig.load through
 * OkHttp clients whose interceptor answers without a network. load is checked for saving a good
 * response and for falling back to the saved copy.
 */
package ru.elterel.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elterel.app.savedConfig

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Wraps the given lines in the object literal that parse expects. With no lines it gives an
     * empty object, which yields the defaults.
     */
    private fun js(vararg lines: String) = "window.APP_CONFIG = {\n" + lines.joinToString("\n") + "\n};"

    /** A client whose every call answers [code] with [body], or fails when [body] is null. */
    private fun site(code: Int, body: String?) = OkHttpClient.Builder().addInterceptor { chain ->
        if (body == null) throw IOException("offline")
        // Builds the reply inside the interceptor, so no request reaches the network. Every call
        // gets the same code and body.
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("")
            .body(body.toResponseBody()).build()
    }.build()

    private fun load(code: Int, body: String?) = runBlocking { RemoteConfig.load(context, site(code, body)) }

    /**
     * A script that does not assign window.APP_CONFIG gives null. Otherwise a key set twice keeps
     * its last value, and single, double and backtick quotes are all read. A backtick value may
     * span lines.
     */
    @Test fun parseKeysBlocksListsAndBounds() {
        assertNull(RemoteConfig.parse("var CONFIG = { apiKey: \"k\" };"))
        val defaults = RemoteConfig.parse(js())!!
        assertEquals(listOf(null, "ru-RU", "", 100, false), listOf(defaults.apiKey, defaults.language, defaults.playerHtml, defaults.adHeight, defaults.adTv))
        assertTrue(defaults.blockedIds.isEmpty() && defaults.adHtml == null)
        val cfg = RemoteConfig.parse(js(
            "  apiKey: \"old\",", "  apiKey: 'new',",
            "  playerHtml: '<iframe src=\"https://p.example/e\"></iframe>',",
            "  adHtml: `<div>", "one</div>`,", "  adHtml: `<b>two</b>`,",
            "  blockedIds: [\"1\"],", "  blockedIds: [10, '20', \"a-b\"],",
            "  blockedCountries: ['ru', \"Us\"],",
            "  adHeight: 7,", "  adTv: true,",
        ))!!
        assertEquals("new", cfg.apiKey)
        assertEquals("<iframe src=\"https://p.example/e\"></iframe>", cfg.playerHtml)
        assertEquals("<b>two</b>", cfg.adHtml)
        // A later double-quoted adHtml does not replace the earlier backtick one, while in cfg a
        // later backtick adHtml did replace it.
        assertEquals("<div>\none</div>", RemoteConfig.parse(js("  adHtml: `<div>", "one</div>`,", "  adHtml: \"plain\","))!!.adHtml)
        // Only the second blockedIds list counts. It mixes numbers and quoted strings, and "a-b"
        // splits into "a" and "b".
        assertEquals(setOf("10", "20", "a", "b"), cfg.blockedIds)
        assertEquals(setOf("RU", "US"), cfg.blockedCountries)
        // adHeight 7 comes back as 40 and 900 as 400, so values are held between 40 and 400. -50
        // gives the default 100.
        assertEquals(listOf(40, true), listOf(cfg.adHeight, cfg.adTv))
        assertEquals(400, RemoteConfig.parse(js("adHeight: 900,"))!!.adHeight)
        assertEquals(100, RemoteConfig.parse(js("adHeight: -50,"))!!.adHeight)
    }

    @Test fun playerUrlSubstitutions() {
        // The src of the iframe in playerHtml is the template, and its {imdb_id}, {tmdb_id} and
        // {type} placeholders are filled per call.
        val cfg = RemoteConfig.parse(js("playerHtml: \"<iframe src='https://p.example/e?imdb={imdb_id}&id={tmdb_id}&type={type}'>\","))!!
        assertEquals("https://p.example/e?imdb=tt01&id=550&type=movie", cfg.playerUrl("movie", 550, "tt01"))
        // With a blank or null IMDb id, the imdb parameter becomes tmdb with the TMDB id, so 77
        // fills both tmdb and id.
        assertEquals("https://p.example/e?tmdb=77&id=77&type=tv", cfg.playerUrl("tv", 77, " "))
        assertEquals("https://p.example/e?tmdb=77&id=77&type=tv", cfg.playerUrl("tv", 77, null))
        // Without a src in playerHtml there is no URL, and playerUrl gives null.
        assertNull(cfg.copy(playerHtml = "<iframe></iframe>").playerUrl("tv", 77, null))
    }

    /**
     * With nothing saved, a failed fetch makes load fail. The first good body is saved, and the
     * next case builds on that state.
     */
    @Test fun liveConfigFirstThenTheSavedCopy() {
        val good = js("  apiKey: \"first\",")
        assertTrue(runCatching { load(200, null) }.isFailure) // nothing saved yet
        assertEquals("first", load(200, good).apiKey)
        assertEquals(good, savedConfig())
        // Three bad answers each return the saved config and leave it untouched: an offline call,
        // a 500 with valid config, and a 200 page that is not config.
        for ((code, body) in listOf(200 to null, 500 to js("  apiKey: \"error page\","), 200 to "<html>maintenance</html>")) {
            assertEquals("first", load(code, body).apiKey)
            assertEquals(good, savedConfig())
        }
        // A new good body replaces the saved one.
        assertEquals("second", load(200, js("  apiKey: \"second\",")).apiKey)
    }
}
