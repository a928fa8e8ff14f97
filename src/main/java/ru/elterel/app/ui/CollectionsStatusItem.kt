/*
 * Renders a status row of a lazy list from shared error and loading states.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CollectionsStatusItem(
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // An error wins over loading, and with neither set the row is empty; reading each .value
        // here recomposes the row when that state changes.
        if (errorState.value != null) Notice("Ошибка загрузки: ${errorState.value}", warn = true)
        else if (loadingState.value) Loading(Modifier.fillMaxWidth().height(120.dp))
    }
}
