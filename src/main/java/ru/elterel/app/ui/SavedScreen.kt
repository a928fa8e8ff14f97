/*
 * SavedScreen shows the saved store's entries as a grid, newest first, under a heading. A hint
 * appears when the store is empty. The grid keys each card by type followed by id, for example
 * "movie603", so a film and a series with the same id still get distinct keys.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.elterel.app.data.SavedStore
import ru.elterel.app.data.Tmdb

@Composable
fun SavedScreen(tmdb: Tmdb, saved: SavedStore, open: (String, Int) -> Unit) {
    // Collecting the store's items as state redraws the screen whenever an entry is saved or
    // removed.
    val list by saved.items.collectAsState()
    // WithColumns supplies the column count, which is passed straight to gridItems.
    WithColumns { columns ->
        LazyColumn(
            contentPadding = pagePadding(),
        ) {
            item { H1("Сохранённое") }
            // The hint replaces the grid only when nothing is saved; the title always shows.
            if (list.isEmpty()) item {
                Text(
                    "Нажмите «+» на карточке фильма или сериала — он появится здесь.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            // Newest saved entries first
            gridItems(list.reversed(), columns, key = { it.type + it.id }) { item ->
                SavedItemCard(item, tmdb, open)
            }
        }
    }
}
