/*
 * Robolectric tests of the home rows and the list screen, run against StubServer. They check that
 * home cards open title pages and row headings open lists, that list pages load in sequence, and
 * that sorting and filters change the query the stub receives. Empty results and failed requests
 * show their messages. The last two tests call loadMore directly, with their own Compose state
 * holders and a Tmdb client built against the stub, so paging is checked without the UI. JUnit
 * creates a new instance for each test, so every test starts from fresh holders: page 0, total
 * Int.MAX_VALUE, no items and no error.
 */
package ru.elterel.app.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.elterel.app.TV
import ru.elterel.app.back
import ru.elterel.app.card
import ru.elterel.app.has
import ru.elterel.app.menu
import ru.elterel.app.scrollTo
import ru.elterel.app.tap
import ru.elterel.app.waitText
import ru.elterel.app.data.MediaItem
import ru.elterel.app.data.Tmdb
import ru.elterel.app.stubTmdb
import ru.elterel.app.stub.StubRule
import ru.elterel.app.stub.appRule

@RunWith(RobolectricTestRunner::class)
class HomeListTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val app = appRule()

    /**
     * Finds the newest recorded request whose path is /3 plus the given path. The /3 prefix is
     * part of every API path the stub serves. Kotlin's last throws when no request matches, which
     * fails the test.
     */
    private fun lastQuery(path: String) = stub.requests.last { it.encodedPath == "/3$path" }

    /**
     * Scrolls the scrollable node that contains the row text `among` until the option is inside
     * it, then taps the last node with the option's text.
     */
    private fun pick(option: String, among: String) {
        app.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText(among))).performScrollToNode(hasText(option))
        app.onAllNodesWithText(option).onLast().tap()
    }

    /**
     * Each row is tapped by the label it shows at that moment. A row shows its chosen value once
     * picked, which is why a later call such as filters("1960" to "1961") names the year row by
     * "1960".
     */
    private fun filters(vararg picks: Pair<String, String>) {
        app.onNodeWithText("Фильтры").tap()
        for ((row, option) in picks) {
            app.onNodeWithText(row).tap()
            pick(option, row)
        }
        app.onNodeWithText("Применить").tap()
    }

    @Test fun homeCardsOpenTitlesAndRowTitlesOpenLists() {
        app.waitText("2023 / драма, история")
        assertTrue(app.has("7.4") && app.has("Звёздный путь: Начало"))
        assertFalse(app.has("Midnight Run Club"))
        app.card("Звёздный путь: Начало")
        app.waitText("Star Path: Origins")
        app.back()
        app.scrollTo("Тайны Петербурга")
        app.card("Тайны Петербурга")
        app.waitText("Создатели")
        app.back()
        app.scrollTo("Русские фильмы")
        app.onNodeWithText("Русские фильмы").tap()
        app.waitText("Фильтры")
        // The Русские фильмы row opens a discover list filtered by with_origin_country=RU, which
        // the stub applies as a country filter.
        assertEquals("RU", lastQuery("/discover/movie").queryParameter("with_origin_country"))
        app.back()
        app.scrollTo("Лучшие по оценкам")
        app.onNodeWithText("Лучшие по оценкам").tap()
        app.waitText("По рейтингу")
    }

    @Test fun listPagesAndSort() {
        app.waitText("Популярные фильмы")
        // Counting requests first means only those made after opening the Фильмы list are checked
        // below.
        val before = stub.requests.size
        app.menu("Фильмы")
        app.scrollTo("Лунный свет")
        val pages = stub.requests.drop(before).filter { it.encodedPath == "/3/movie/popular" }.map { it.queryParameter("page") }
        // Scrolling down to Лунный свет makes the list fetch the popular pages in order, each one
        // exactly once.
        assertEquals(listOf("1", "2", "3"), pages)
        app.scrollTo("Популярные")
        app.onNodeWithText("Популярные").tap()
        app.onNodeWithText("Новинки").tap()
        app.waitText("Дачный сезон")
        // Choosing Новинки switches the list to the now_playing endpoint.
        assertEquals("/3/movie/now_playing", stub.requests.last().encodedPath)
    }

    @Test fun filtersApplyResetAndEmptyAndFailingPages() {
        app.waitText("Популярные фильмы")
        app.menu("Фильмы")
        app.waitText("Фильтры")
        filters("Все жанры" to "документальный", "Все годы" to "2022")
        app.waitText("Планета океанов")
        // The chosen year is sent as primary_release_year. The stub keeps only titles whose date
        // starts with that year.
        assertEquals("2022", lastQuery("/discover/movie").queryParameter("primary_release_year"))
        app.onNodeWithText("Фильтры").tap()
        app.onNodeWithText("Сбросить").tap()
        app.waitText("Северный ветер")
        filters("Все годы" to "1960")
        // No title in the stub matches 1960, so the list shows its empty-results text instead of
        // an error.
        app.waitText("Ничего не найдено.")
        stub.fail = { it.encodedPath == "/3/discover/movie" }
        filters("1960" to "1961")
        // From here every discover request fails, so changing the year shows the load error with
        // the interceptor's message.
        app.waitText("Ошибка загрузки: stub: /3/discover/movie failed")
    }

    @Config(qualifiers = TV)
    @Test fun typeTabsOnWideScreens() {
        app.waitText("Популярные фильмы")
        app.menu("Фильмы")
        app.waitText("Фильтры")
        app.onAllNodesWithText("Сериалы").onLast().tap()
        app.waitText("Тайны Петербурга")
    }

    // ListScreen's paging loop, ListLoadMore.kt's loadMore, against the stub
    private val tmdb by lazy { stubTmdb() }
    /**
     * These holders have the same shape loadMore takes, so the tests can read its results
     * directly: the page reached, the total page count, the items and the error.
     */
    private val query = mutableStateOf(Tmdb.ListQuery("movie"))
    private val loading = mutableStateOf(false)
    private val page = mutableIntStateOf(0)
    private val total = mutableIntStateOf(Int.MAX_VALUE)
    private val items = mutableStateListOf<MediaItem>()
    private val error = mutableStateOf<String?>(null)

    /**
     * runBlocking waits for every coroutine launched in its scope, so each call returns only after
     * loadMore's work has finished.
     */
    private fun more() = runBlocking { loadMore(this, loading, page, total, tmdb, items, query, error) }

    @Test fun pagesAddNoTitleTwiceAndStopAfterTheLast() {
        // The items are seeded with page 1 while page stays 0. loadMore's first fetch is therefore
        // page 1, whose titles are all present already.
        items += runBlocking { tmdb.listPage(query.value, 1).results }
        more()
        assertEquals(2, page.intValue) // page 1 added nothing new, so page 2 was fetched too
        // No id may appear twice, even though page 1 was fetched a second time.
        assertEquals(items.map { it.id }.distinct(), items.map { it.id })
        more()
        // With 20 results per page, total_pages = (n + 19) / 20 = 3, which means the stub has
        // between 41 and 60 popular movies.
        assertEquals(3, total.intValue)
        val asked = stub.requests.size
        more()
        // Once page equals total, a further call makes no request at all.
        assertEquals(asked, stub.requests.size)
    }

    @Test fun failedPageIsRetried() {
        stub.fail = { it.encodedPath == "/3/movie/popular" }
        more()
        // A failed fetch leaves page at 0 and adds nothing, so the next call asks for page 1
        // again.
        assertEquals(listOf(0, 0), listOf(page.intValue, items.size))
        assertEquals("stub: /3/movie/popular failed", error.value)
        stub.fail = { false }
        more()
        // After the retry succeeds, page 1 has been added and the loading flag has been cleared.
        assertTrue(page.intValue == 1 && items.size >= 12 && !loading.value)
    }
}
