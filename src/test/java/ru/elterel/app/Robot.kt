package ru.elterel.app

import android.content.Context
import android.view.View
import androidx.compose.ui.semantics.getOrNull
import android.view.ViewGroup
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.runBlocking
import ru.elterel.app.data.RemoteConfig
import ru.elterel.app.data.Tmdb

typealias App = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

const val TV = "w960dp-h540dp-land-television"

fun App.waitText(text: String, substring: Boolean = false) = try {
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) { dump(); throw e }

fun App.dump() {
    val texts = mutableListOf<String>()
    fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
        n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)?.forEach { texts += it.text }
        n.children.forEach(::walk)
    }
    onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes(false).forEach(::walk)
    println("DUMP: " + texts.joinToString(" | "))
}

fun App.has(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** A click through the node's own OnClick action (Robolectric's injected touches miss here). */
fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

/** The menu comes first in the tree, before any screen text of the same words. */
fun App.menu(label: String) {
    onAllNodesWithText(label).onFirst().tap()
    waitForIdle()
}

fun App.scrollTo(text: String) {
    onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
}

/** Cards are clicked on their poster, which carries the title as its description. */
fun App.card(title: String) {
    onNodeWithContentDescription(title).tap()
    waitForIdle()
}

fun App.search(text: String) {
    menu("Поиск")
    submit(text)
}

/** A new query in the search field that is open. */
fun App.submit(text: String) {
    onNode(hasSetTextAction()).performTextReplacement(text)
    onNodeWithText("Найти").tap()
}

fun App.openTitle(query: String, title: String) {
    search(query)
    waitText(title)
    card(title)
    waitText("Смотреть")
}

fun App.back() {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

/** Tmdb as the app builds it, on the client StubRule handed to MainActivity. */
fun stubTmdb() = runBlocking { Tmdb(MainActivity.http, RemoteConfig.load(ApplicationProvider.getApplicationContext(), MainActivity.http)) }

/** The copy of config.js that RemoteConfig.load saved. */
fun savedConfig(): String? = ApplicationProvider.getApplicationContext<Context>()
    .getSharedPreferences("remote_config", Context.MODE_PRIVATE).getString("config_js", null)

fun <T : View> View.find(type: Class<T>): T? = when {
    type.isInstance(this) -> type.cast(this)
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
    else -> null
}
