/*
 * Robolectric UI tests that start the app against the stub server and drive it through the Robot
 * helpers. In each class the StubRule has order 0, so it runs before the app rule starts the
 * activity. AppTest covers the home rows, menu navigation with back, use of the live config and
 * the block lists. The other two classes cover config.js failing, first with a copy saved by an
 * earlier load and then with nothing saved.
 */
package ru.elterel.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.elterel.app.data.RemoteConfig
import ru.elterel.app.stub.StubRule
import ru.elterel.app.stub.appRule

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val app = appRule()

    /**
     * Scrolls the first scrollable node toward the title. A failed scroll becomes false through
     * runCatching, so a title missing from the row can be asserted.
     */
    private fun popularRowReaches(title: String) =
        runCatching { app.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(title)) }.isSuccess

    @Test fun phoneHomeMenuAndBack() {
        app.waitText("Популярные фильмы")
        // The same 13th film must be reachable in tvHome, where a row holds 14 cards.
        assertFalse(popularRowReaches("Дачный сезон")) // the 13th film: 12 cards a row on a phone
        // Each pair is a menu entry and a text that is found only on the screen it opens.
        val screens = listOf("Фильмы" to "Фильтры", "Сериалы" to "Тайны Петербурга", "Коллекции" to "Звёздный путь",
            "Поиск" to "Найти", "Сохранённое" to "Нажмите «+» на карточке фильма или сериала — он появится здесь.")
        // After back, the screen's text must be gone, so back has to leave the screen and not just
        // find home text that is still on it.
        for ((entry, shows) in screens) {
            app.menu(entry)
            app.waitText(shows)
            app.back()
            app.waitText("Популярные фильмы")
            assertFalse(app.has(shows))
        }
    }

    @Test fun liveConfigIsUsedAndSaved() {
        app.waitText("Популярные фильмы")
        // The saved config.js points apiBase at the stub server's /3 path, so this also shows the
        // saved copy is the live one.
        assertTrue(savedConfig()!!.contains("apiBase: \"${stub.server.url}/3\""))
        val api = stub.requests.filter { it.encodedPath.startsWith("/3/") }
        // isNotEmpty guards the all check, which would pass on an empty list.
        assertTrue(api.isNotEmpty() && api.all { it.queryParameter("api_key") == "stub-key" && it.queryParameter("language") == "ru-RU" })
    }

    @Test fun blockedIdsAndCountriesHideTheirTitles() {
        app.waitText("Популярные фильмы")
        app.search("лед")
        app.waitText("Следователь")
        assertFalse(app.has("Ледяной континент")) // blockedCountries AQ
        // submit replaces the text in the search field that is already open, so no second menu tap
        // is needed.
        app.submit("запре")
        app.waitText("Ничего не найдено") // blockedIds 1011, 2017
    }

    /**
     * The TV qualifier string comes from Robot.kt and gives a landscape television configuration.
     */
    @Config(qualifiers = TV)
    @Test fun tvHome() {
        app.waitText("Популярные фильмы")
        assertTrue(popularRowReaches("Дачный сезон")) // 14 cards a row on TV
    }
}

@RunWith(RobolectricTestRunner::class)
class SavedConfigStartTest {
    /**
     * The predicate matches only /config.js, so that one path fails while the rest of the stub
     * keeps answering.
     */
    @get:Rule(order = 0) val stub = StubRule { it.encodedPath == "/config.js" }
    /** An earlier start saved the site's config.js; this one finds the site down. */
    @get:Rule(order = 1) val earlier = object : ExternalResource() {
        // Runs after the stub starts and before the app rule, so a config copy is in place when
        // the activity starts.
        override fun before() { runBlocking { RemoteConfig.load(ApplicationProvider.getApplicationContext(), stub.server.client()) } }
    }
    @get:Rule(order = 2) val app = appRule()

    /**
     * The copy is read before the app starts. The app must still request config.js, and the saved
     * copy must stay the same afterwards.
     */
    @Test fun startsFromTheSavedCopy() {
        val copy = savedConfig()
        app.waitText("Популярные фильмы")
        assertTrue(stub.requests.any { it.encodedPath == "/config.js" })
        assertEquals(copy, savedConfig())
    }
}

@RunWith(RobolectricTestRunner::class)
class ConfigFailureTest {
    @get:Rule(order = 0) val stub = StubRule { it.encodedPath == "/config.js" }
    @get:Rule(order = 1) val app = appRule()

    @Test fun failingConfigShowsItsMessage() {
        val message = runBlocking {
            // Calls load directly to get the exact message the app should show. The double !!
            // makes the test fail if load succeeds or the message is null.
            runCatching { RemoteConfig.load(ApplicationProvider.getApplicationContext(), MainActivity.http) }.exceptionOrNull()!!.message!!
        }
        app.waitText(message)
        assertFalse(app.has("Главная"))
    }
}
