/*
 * UI tests for the collections list and one collection, run through the app, plus a direct test of
 * loadMore against stubTmdb. Setting stub.fail after the list has loaded makes only a later
 * request fail, so one error notice can be checked at a time.
 */
package ru.elterel.app.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elterel.app.back
import ru.elterel.app.card
import ru.elterel.app.has
import ru.elterel.app.menu
import ru.elterel.app.scrollTo
import ru.elterel.app.tap
import ru.elterel.app.waitText
import ru.elterel.app.data.Collection
import ru.elterel.app.stubTmdb
import ru.elterel.app.stub.StubRule
import ru.elterel.app.stub.appRule

@RunWith(RobolectricTestRunner::class)
class CollectionsTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val app = appRule()

    @Test fun collectionsAndOneCollection() {
        app.waitText("Популярные фильмы")
        app.menu("Коллекции")
        app.waitText("Сыщик Громов")
        // "3" is the part-count badge on a collection card.
        assertTrue(app.has("Звёздный путь") && app.has("3"))
        app.scrollTo("Полярная ночь")
        // The list can reach "Полярная ночь" but never "Забытые ленты", so that collection is not
        // listed.
        assertTrue(runCatching { app.scrollTo("Забытые ленты") }.isFailure)
        app.scrollTo("Звёздный путь")
        app.onNodeWithText("Звёздный путь").tap()
        app.waitText("Космическая сага о первом дальнем корабле.")
        assertTrue(app.has("Звёздный путь") && app.has("Звёздный путь: Легенды"))
        app.card("Звёздный путь: Возвращение")
        app.waitText("Star Path: Return")
        app.back()
        // Two backs are needed: one from the title detail to the collection, one from the
        // collection to the list.
        app.back()
        app.waitText("Сыщик Громов")
    }

    @Test fun failingLoadsShowTheirNotices() {
        app.waitText("Популярные фильмы")
        app.menu("Коллекции")
        app.waitText("Сыщик Громов")
        // Set only after the list shows, so the list load succeeds and only this collection's
        // request fails.
        stub.fail = { it.encodedPath == "/3/collection/5002" }
        app.onNodeWithText("Сыщик Громов").tap()
        app.waitText("Не удалось загрузить данные (stub: /3/collection/5002 failed).")
    }

    @Test fun failingIdListShowsTheStatusTail() {
        // Set before the app starts, so the id list fails on its first request and the screen
        // shows the error text.
        stub.fail = { it.encodedPath == "/collections.json" }
        app.waitText("Популярные фильмы")
        app.menu("Коллекции")
        app.waitText("Ошибка загрузки: stub: /collections.json failed")
    }

    /** CollectionsLoadMore.kt loadMore: a collection without posters is skipped and the batch is refilled. */
    @Test fun batchSkipsPosterlessCollectionsAndRefills() {
        val tmdb = stubTmdb()
        val items = mutableStateListOf<Collection>()
        val pos = mutableIntStateOf(0)
        // Asks for a batch of 2 from ids 5004, 5001, 5002 and 5003. 5004 is skipped, so 5001 and
        // 5002 fill the batch, and the position is 3 because three ids were used.
        runBlocking { loadMore(this, mutableStateOf(false), tmdb, 2, items, mutableStateOf(listOf(5004, 5001, 5002, 5003)), pos, mutableStateOf(null)) }
        assertEquals(listOf(5001, 5002), items.map { it.id })
        assertEquals(3, pos.intValue)
    }
}
