/*
 * Wraps MediaCard as a composable function value that takes one MediaItem and passes along the
 * section type, genres and open callback. Only one card gets the shared focus requester.
 */
package ru.elterel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import ru.elterel.app.data.MediaItem
import ru.elterel.app.data.Tmdb

internal class HomeScreenMediaCard(
    private val section: Tmdb.Section,
    private val tmdb: Tmdb,
    private val genres: Map<Int, String>,
    private val open: (String, Int) -> Unit,
    private val index: Int,
    private val firstCard: FocusRequester
) : @Composable ((MediaItem) -> Unit) {

    @Composable
    override operator fun invoke(item: MediaItem) {
        // Only at index 0, and only for an item equal to the section's first item, is firstCard
        // passed; every other card gets null. The check uses equality, so any item equal to that
        // first item also matches.
        MediaCard(
            item, section.type, tmdb, genres, open,
            if (index == 0 && item == section.items.first()) firstCard else null
        )
    }
}
