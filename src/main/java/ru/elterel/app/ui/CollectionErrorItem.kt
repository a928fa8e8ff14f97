/*
 * Shows a lazy-list warning row carrying the message of a failed load.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.elterel.app.data.Collection

internal class CollectionErrorItem(
    private val data: Load<Pair<Collection, Map<Int, String>>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Any Load other than Err makes this cast throw.
        Notice("Не удалось загрузить данные (${(data as Load.Err).message}).", warn = true)
    }
}
