/*
 * Renders a collection page as a lazy list. A loader keyed on id fetches the collection and its
 * genre map, and the list then shows a loading row, an error row, or a title, an optional overview
 * and a grid of parts whose column count comes from WithColumns.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.elterel.app.data.Tmdb

@Composable
fun CollectionScreen(tmdb: Tmdb, id: Int, open: (String, Int) -> Unit) {
    // Loads the collection together with the genre map in one request
    val data = rememberLoad(id) { tmdb.collection(id) to tmdb.genreMap() }
    WithColumns { cols ->
        LazyColumn(
            contentPadding = pagePadding(),
        ) {
            when (val d = data) {
                is Load.Loading -> item { Loading() }
                is Load.Err -> item { with(CollectionErrorItem(data)) { Content() } }
                is Load.Ok -> {
                    val (coll, genres) = d.value
                    // Hidden parts are dropped, and the rest are ordered by id, so ids 12, 5 and 9
                    // show as 5, 9, 12.
                    val parts = coll.parts.filter { tmdb.visible(it) }.sortedBy { it.id }
                    item { with(CollectionTitleItem(coll)) { Content() } }
                    // The overview row is skipped when the overview is null, empty or only
                    // whitespace.
                    if (!coll.overview.isNullOrBlank()) item { with(CollectionOverviewItem(coll)) { Content() } }
                    // Keying cells by id keeps each part's identity across recompositions.
                    gridItems(parts, cols, key = { it.id }) { m ->
                        CollectionMediaItem(tmdb, genres, open).Content(m)
                    }
                }
            }
        }
    }
}
