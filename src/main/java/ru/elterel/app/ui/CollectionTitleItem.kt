/*
 * Shows the collection's cleanName as an H1 heading row in a lazy list.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.elterel.app.data.Collection

internal class CollectionTitleItem(
    private val collection: Collection,
) {
    @Composable
    fun LazyItemScope.Content() {
        H1(collection.cleanName)
    }
}
