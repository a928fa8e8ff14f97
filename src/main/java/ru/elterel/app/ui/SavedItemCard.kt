package ru.elterel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.elterel.app.data.SavedItem
import ru.elterel.app.data.Tmdb

// One saved entry in the saved screen grid; clicking calls open(type, id).
@Composable
internal fun SavedItemCard(item: SavedItem, tmdb: Tmdb, open: (String, Int) -> Unit) {
    // Keyed on item and open, so the click lambda is rebuilt only when either changes.
    val onOpen = remember(item, open) { { open(item.type, item.id) } }
    PosterCard(item.title, tmdb.img(item.poster, "w342"), item.rating, item.year, onOpen)
}
