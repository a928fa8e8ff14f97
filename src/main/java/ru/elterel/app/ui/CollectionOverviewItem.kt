/*
 * Shows a collection's overview text as one paragraph row in a lazy list.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.elterel.app.data.Collection

internal class CollectionOverviewItem(
    private val collection: Collection,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A 22 sp line height on 14 sp text spaces lines about 1.57 times the font size, and the
        // bottom padding separates the next row.
        Text(collection.overview, color = Z.text, fontSize = 14.sp, lineHeight = 22.sp,
            modifier = Modifier.padding(bottom = 16.dp))
    }
}
