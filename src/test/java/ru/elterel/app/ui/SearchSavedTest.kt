/*
 * Robolectric tests of search and the saved list. They cover search results opening their pages, a
 * query that finds only a person, failing and blank queries, focus leaving the text field on arrow
 * keys under the TV qualifiers, and saved titles keeping newest-first order across activity
 * recreation. A last test checks that SavedStore matches entries by type and id and that a new
 * store built on the same context reads back what was stored.
 */
package ru.elterel.app.ui

import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.elterel.app.TV
import ru.elterel.app.card
import ru.elterel.app.has
import ru.elterel.app.menu
import ru.elterel.app.search
import ru.elterel.app.submit
import ru.elterel.app.tap
import ru.elterel.app.waitText
import ru.elterel.app.data.SavedItem
import ru.elterel.app.data.SavedStore
import ru.elterel.app.stub.StubRule
import ru.elterel.app.stub.appRule

@RunWith(RobolectricTestRunner::class)
class SearchSavedTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val app = appRule()

    /**
     * This empty-state text is expected before anything is saved and must be gone afterwards.
     */
    private val hint = "Нажмите «+» на карточке фильма или сериала — он появится здесь."

    @Test fun searchShowsResultsThatOpenTheirPages() {
        app.waitText("Популярные фильмы")
        app.search("тайн")
        // The stub matches search text as a lowercase substring of the title or the original
        // title, so "тайн" finds both Тайны Петербурга and Тайна старого моста.
        app.waitText("2019 / криминал, детектив")
        assertTrue(app.has("Тайна старого моста"))
        app.card("Тайны Петербурга")
        app.waitText("Создатели")
    }

    @Test fun nothingFoundErrorsAndBlankQueries() {
        app.waitText("Популярные фильмы")
        app.search("Анна Ким") // a person only
        // The stub answers with a person result alone, and the screen still reports nothing found,
        // so person results are not listed.
        app.waitText("Ничего не найдено")
        stub.fail = { it.encodedPath == "/3/search/multi" }
        app.submit("моря")
        app.waitText("Ошибка загрузки: stub: /3/search/multi failed")
        stub.fail = { false }
        val asked = stub.requests.size
        app.submit("   ")
        app.waitForIdle()
        // A query of spaces only must send no request.
        assertEquals(asked, stub.requests.size)
        // The blank query also clears the earlier empty and error messages.
        assertFalse(app.has("Ничего не найдено") || app.has("Ошибка загрузки: stub: /3/search/multi failed"))
        app.onNode(hasSetTextAction()).performTextReplacement("звёздн")
        // Submitting through the keyboard's IME action also runs a search, not only submit.
        app.onNode(hasSetTextAction()).performImeAction()
        app.waitText("Звёздный путь: Начало")
    }

    @OptIn(ExperimentalTestApi::class)
    @Config(qualifiers = TV)
    @Test fun tvArrowsMoveFocusOutOfTheField() {
        app.waitText("Популярные фильмы")
        app.menu("Поиск")
        // The right arrow pressed in the focused field must move focus to the Найти button.
        app.onNode(hasSetTextAction()).requestFocus().performKeyInput { pressKey(Key.DirectionRight) }
        app.onNodeWithText("Найти").assertIsFocused()
    }

    @Test fun savedTitlesNewestFirstAndAfterRecreation() {
        app.waitText("Популярные фильмы")
        app.menu("Сохранённое")
        app.waitText(hint)
        // Each title is saved from its own page, Звёздный путь: Начало first, so Северный ветер is
        // the newer of the two.
        for (title in listOf("Звёздный путь: Начало", "Северный ветер")) {
            app.menu("Главная")
            app.waitText(title)
            app.card(title)
            app.onNodeWithText("В избранное").tap()
            app.waitText("В избранном")
        }
        // Recreating the activity checks that the saved list survives it, not just the in-memory
        // screen state.
        app.activityRule.scenario.recreate()
        app.waitText("Главная")
        app.menu("Сохранённое")
        app.waitText("2023")
        val x = { t: String -> app.onNodeWithContentDescription(t).fetchSemanticsNode().boundsInRoot.left }
        // Северный ветер, saved last, sits to the left, so the newest title comes first.
        assertTrue(x("Северный ветер") < x("Звёздный путь: Начало"))
        assertFalse(app.has(hint))
    }

    @Test fun storeToggleMatchesTypeAndIdAndPersists() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val store = SavedStore(ctx)
        store.toggle(SavedItem("movie", 5, "Фильм"))
        store.toggle(SavedItem("tv", 5, "Сериал"))
        // This entry has the same type and id as the first but another title, so it removes the
        // first movie rather than adding one. Only the series remains.
        store.toggle(SavedItem("movie", 5, "Другое имя"))
        // A new SavedStore on the same context reads "Сериал" back, so the toggles were persisted.
        assertEquals(listOf("Сериал"), SavedStore(ctx).items.value.map { it.title })
    }
}
