/*
 * Robolectric UI tests of the title page, run against StubServer through StubRule. Each test waits
 * for the home screen, opens a title and checks its facts, tabs, trailer and collection row, what
 * the watch button does, and the error notice. The Smotret button loads an inline WebView player
 * in one test and starts PlayerActivity in the test marked with the TV qualifiers. The stub rule
 * runs at order 0, before appRule, so MainActivity.http already sends requests to the stub when
 * the activity launches. The rule's recorded requests and its fail predicate are how these tests
 * observe the network and make it fail.
 */
package ru.elterel.app.ui

import android.content.Intent
import android.webkit.WebView
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.elterel.app.TV
import ru.elterel.app.back
import ru.elterel.app.card
import ru.elterel.app.find
import ru.elterel.app.has
import ru.elterel.app.scrollTo
import ru.elterel.app.tap
import ru.elterel.app.waitText
import ru.elterel.app.player.PlayerActivity
import ru.elterel.app.stub.StubRule
import ru.elterel.app.stub.appRule

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val app = appRule()

    /**
     * Opening a title takes four steps in order. It waits for the home row heading so the lists
     * have loaded, scrolls the title into reach, taps its card, and waits for the Смотреть button
     * as the sign that the title page has loaded.
     */
    private fun open(title: String) {
        app.waitText("Популярные фильмы")
        app.scrollTo(title)
        app.card(title)
        app.waitText("Смотреть")
    }

    /**
     * assertNull in tvWatchStartsThePlayer relies on this giving null when the window holds no
     * WebView.
     */
    private fun webView() = app.activity.window.decorView.find(WebView::class.java)

    /**
     * Robolectric's nextStartedActivity removes the intent it returns from the queue, so each call
     * yields the next started activity, or null when none was started.
     */
    private fun watchOnTv(): Intent {
        app.onNodeWithText("Смотреть").tap()
        return shadowOf(app.activity).nextStartedActivity
    }

    @Test fun filmPageFactsTabsAndCollection() {
        open("Звёздный путь: Начало")
        listOf("Star Path: Origins", "5 марта 2021", "США, Великобритания", "фантастика", "Анна Ким", "Олег Ли, Мария Фокс, Пётр Грин",
            "2 ч. 15 мин.", "Экипаж первого дальнего корабля уходит за пределы карты.").forEach { assertTrue(it, app.has(it)) }
        // The seasons block belongs to series pages only, so it must be absent on a film.
        assertFalse(app.has("Сезоны"))
        app.scrollTo("Похожие")
        app.onNodeWithText("Актёры").tap()
        app.waitText("Капитан Рей")
        assertTrue(app.has("Тина Ли") && !app.has("Ульяна Сов"))
        app.onNodeWithText("Трейлер").tap()
        // The trailer opens as an intent to the YouTube watch URL built from the video key.
        // Reading nextStartedActivity here also empties that queue.
        assertEquals("https://www.youtube.com/watch?v=sp-origins", shadowOf(app.activity).nextStartedActivity.dataString)
        // The cast tab is still shown after the trailer intent, so the page itself did not change.
        assertTrue(app.has("Капитан Рей"))
        app.scrollTo("Часть коллекции")
        // x gives the left edge of the last node carrying a title as its content description. The
        // comparisons that follow check that the three parts run left to right in this order.
        val x = { t: String -> app.onAllNodesWithContentDescription(t).fetchSemanticsNodes().last().boundsInRoot.left }
        assertTrue(x("Звёздный путь: Начало") < x("Звёздный путь: Возвращение") && x("Звёздный путь: Возвращение") < x("Звёздный путь: Легенды"))
        app.onNodeWithText("Часть коллекции").tap()
        // Tapping the row heading opens the collection's own page, identified here by its overview
        // text.
        app.waitText("Космическая сага о первом дальнем корабле.")
    }

    @Test fun seriesPageAndCollectionRule() {
        open("Тайны Петербурга")
        listOf("Создатели", "Игорь Савин, Вера Лис", "Сезоны", "3", "52 мин.", "11 февр. 2019").forEach { assertTrue(it, app.has(it)) }
        app.scrollTo("Похожие")
        assertFalse(app.has("Трейлер")) // a Vimeo trailer only
        app.back()
        open("Сыщик Громов")
        // Runtimes appear in three forms: whole hours alone ("1 ч."), minutes alone ("52 мин.")
        // and hours with minutes ("2 ч. 15 мин." in the film test).
        assertTrue(app.has("1 ч."))
        app.scrollTo("Часть коллекции")
        app.back()
        open("Полярная ночь") // its collection has one part with a poster
        // scrollTo fails when the text is not on the page, so runCatching turns a missing
        // collection row into a passing isFailure.
        assertTrue(runCatching { app.scrollTo("Часть коллекции") }.isFailure)
    }

    @Test fun phoneWatchScrollsToTheInlinePlayer() {
        open("Звёздный путь: Начало")
        app.onNodeWithText("Смотреть").tap()
        // The watch tap scrolls the page until the original title leaves the screen, which is how
        // the move to the inline player is detected.
        app.waitUntil(5_000) { !app.onNodeWithText("Star Path: Origins").isDisplayed() }
        // The stub's playerHtml template fills {imdb_id} with tt9000102 and {type} with movie,
        // giving /player?imdb=tt9000102&type=movie inside the data the WebView loaded.
        assertTrue(shadowOf(webView()).lastLoadDataWithBaseURL.data.contains("${stub.server.url}/player?imdb=tt9000102&type=movie"))
        // On a phone the player stays inline and no activity is started.
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }

    @Config(qualifiers = TV)
    @Test fun tvWatchStartsThePlayer() {
        open("Звёздный путь: Начало")
        assertNull(webView())
        val film = watchOnTv()
        assertEquals(PlayerActivity::class.java.name, film.component!!.className)
        app.back()
        open("Тайны Петербурга")
        // For a series the player URL carries the tmdb id (2001) and type=tv, not an imdb id.
        assertTrue(watchOnTv().getStringExtra("url")!!.endsWith("/player?tmdb=2001&type=tv"))
        // The player is launched from the first, film, intent, so the loaded URL checked below is
        // the film's.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, film).setup().get()
        assertTrue(shadowOf(player.window.decorView.find(WebView::class.java)).lastLoadDataWithBaseURL.data
            .contains("${stub.server.url}/player?imdb=tt9000102&type=movie"))
        assertEquals("Звёздный путь: Начало", film.getStringExtra("title"))
        player.onBackPressedDispatcher.onBackPressed()
        assertTrue(player.isFinishing)
    }

    @Test fun failingTitleShowsItsNotice() {
        stub.fail = { it.encodedPath == "/3/movie/1002" }
        app.waitText("Популярные фильмы")
        app.card("Звёздный путь: Начало")
        // The stub rule's interceptor throws an IOException whose message is "stub: <path>
        // failed", and the notice shows that message inside its own text.
        app.waitText("Не удалось загрузить данные (stub: /3/movie/1002 failed).")
    }
}
