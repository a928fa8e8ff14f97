/*
 * Draws one collection entry as a media card, always passing the type "movie" along with the genre
 * map and the open callback.
 */
package ru.elterel.app.ui

import androidx.compose.runtime.Composable
import ru.elterel.app.data.MediaItem
import ru.elterel.app.data.Tmdb

internal class CollectionMediaItem(
    private val tmdb: Tmdb,
    private val genres: Map<Int, String>,
    private val open: (String, Int) -> Unit,
) {
    @Composable
    fun Content(it: MediaItem) {
        MediaCard(it, "movie", tmdb, genres, open)
    }
}
