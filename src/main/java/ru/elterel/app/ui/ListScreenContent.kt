/*
 * Builds the list screen as one LazyColumn: a header item, the media cards arranged in rows of
 * `cols` columns through gridItems, and a tail item that reports status. The query, error, loading
 * and page holders are read through delegated properties, so a change in any of them recomposes
 * this content. The filter, sort and query holders are handed on to the header.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.elterel.app.data.MediaItem
import ru.elterel.app.data.Tmdb

// List screen body: a LazyColumn with the header bar, the media grid and a status tail.
@Composable
internal fun ListScreenContent(listState: LazyListState, queryState: MutableState<Tmdb.ListQuery>, nav: (String) -> Unit, items: SnapshotStateList<MediaItem>, tmdb: Tmdb, genreMap: Map<Int, String>, openItem: (String, Int) -> Unit, errorState: MutableState<String?>, loadingState: MutableState<Boolean>, pageState: MutableIntState, sorts: List<Pair<String, String>>,
    showFiltersState: MutableState<Boolean>, showSortState: MutableState<Boolean>, cols: Int) {
    val query by queryState
    val error by errorState
    val loading by loadingState
    val page by pageState
    LazyColumn(state = listState, contentPadding = pagePadding()) {
        // ListScreenItem returns a content lambda, which is called here with this item's
        // LazyItemScope.
        item(key = "bar") { ListScreenItem(cols, nav, queryState, sorts, showFiltersState, showSortState)(this) }

        // Each card is keyed by its media id, and every card gets the type of the current query.
        gridItems(items, cols, key = { it.id }) { m ->
            MediaCard(m, query.type, tmdb, genreMap, openItem)
        }

        // tail: error > loading > empty hint > nothing
        item(key = "tail") {
            when {
                error != null -> Notice("Ошибка загрузки: $error", warn = true)
                loading -> Loading(Modifier.fillMaxWidth().height(120.dp))
                // The page check stops the empty hint from showing before any page has arrived:
                // with page 0 and no items, the tail stays blank.
                items.isEmpty() && page > 0 -> Notice("Ничего не найдено.")
            }
        }
    }
}
