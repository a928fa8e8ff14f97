package ru.elterel.app.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

// Initial focus for the picker dialog: requests focus on the `first` row.
internal suspend fun CoroutineScope.PickerFocusEffect(first: FocusRequester) {
    // A failing focus request is ignored.
    runCatching { first.requestFocus() }
}
