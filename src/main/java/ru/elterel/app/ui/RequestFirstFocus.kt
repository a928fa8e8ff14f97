package ru.elterel.app.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Gives initial focus to the first requester once the effect runs.
 */
internal class RequestFirstFocus(
    private val first: FocusRequester,
) {
    // Focus may not be attachable yet; failures are ignored.
    suspend fun CoroutineScope.effect() {
        runCatching { first.requestFocus() }
    }
}
