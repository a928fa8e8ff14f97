/*
 * CollectionsScreen keeps its paging state in remembered states and passes them all to loadMore.
 * loadMore fetches the collection id list once, then fetches collections in batches and appends
 * them to items. One effect loads the first page when the list is empty, and a derived nearEnd
 * flag triggers further pages as the user scrolls. The grid's column count depends on the platform
 * and the available width. A tail item shows the fetching or error state.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import ru.elterel.app.data.Collection
import ru.elterel.app.data.Tmdb

@Composable
fun CollectionsScreen(tmdb: Tmdb, nav: (String) -> Unit) {
    val isTv = LocalIsTv.current
    val items = remember { mutableStateListOf<Collection>() }
    val idOffsetState = remember { mutableIntStateOf(0) }
    val collectionIdsState = remember { mutableStateOf<List<Int>?>(null) }
    val isFetchingState = remember { mutableStateOf(false) }
    val lastErrorState = remember { mutableStateOf<String?>(null) }
    val idOffset by idOffsetState
    val collectionIds by collectionIdsState
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Each loadMore call keeps fetching until 24 collections have been kept or the ids run out.
    val step = 24

    fun loadMore() = loadMore(scope, isFetchingState, tmdb, step, items, collectionIdsState, idOffsetState, lastErrorState)

    // Skips the load when items already holds collections.
    LaunchedEffect(Unit) { if (items.isEmpty()) loadMore() }
    // True once the last visible row is within two rows of the end of the list.
    val nearEnd by remember { derivedStateOf { val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0; last >= listState.layoutInfo.totalItemsCount - 2 } }
    // Keyed on items.size so the check runs again after each page, even when nearEnd stays true.
    // Paging stops once the offset reaches the id count.
    LaunchedEffect(nearEnd, items.size) {
        // Before the ids are fetched, collectionIds is null and counts as 0, so no further page
        // starts. The items check is needed because nearEnd is also true for an empty list.
        if (nearEnd && items.isNotEmpty() && idOffset < (collectionIds?.size ?: 0)) loadMore()
    }
    // For example, a columnCount of 5 gives 2 columns and 7 gives 3, while a TV always gets 4.
    WithColumns { columnCount ->
        val columns = when {
            isTv -> 4
            columnCount < 4 -> 1
            columnCount < 6 -> 2
            else -> 3
        }
        LazyColumn(state = listState, contentPadding = pagePadding()) {
            item(key = "h") { Text("Коллекции", style = MaterialTheme.typography.headlineSmall) }
            // Keying cards on the collection id keeps each card's state with its collection as
            // pages are appended.
            gridItems(items, columns, { it.id }) { collection ->
                CollectionStackItem(tmdb, nav).Content(collection)
            }
            item(key = "tail") {
                // Reads the shared error and fetching states, so it updates while loadMore runs.
                with(CollectionsStatusItem(lastErrorState, isFetchingState)) { Content() }
            }
        }
    }
}
