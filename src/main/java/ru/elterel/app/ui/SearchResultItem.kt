/*
 * Renders one search hit as a MediaCard, passing the Tmdb instance, genre names by id and the open
 * callback, with null as the second argument.
 */
package ru.elterel.app.ui

import androidx.compose.runtime.Composable
import ru.elterel.app.data.MediaItem
import ru.elterel.app.data.Tmdb

internal class SearchResultItem(
    private val tmdb: Tmdb,
    private val genres: Map<Int, String>,
    private val open: (String, Int) -> Unit
) {

    @Composable
    operator fun invoke(it: MediaItem) {
        MediaCard(it, null, tmdb, genres, open)
    }
}
