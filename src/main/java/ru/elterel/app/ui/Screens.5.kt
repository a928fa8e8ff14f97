package ru.elterel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.elterel.app.data.Collection
import ru.elterel.app.data.Tmdb

@Composable
fun CollectionsScreen(tmdb: Tmdb, nav: (String) -> Unit) {
    val isTv = LocalIsTv.current
    val items = remember { mutableStateListOf<Collection>() }
    var idOffset by rememberSaveable { mutableIntStateOf(0) }
    var collectionIds by remember { mutableStateOf<List<Int>?>(null) }
    var isFetching by remember { mutableStateOf(false) }
    var lastError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val step = 24

    // Loads the next page of collections; the id list is fetched once and then paged through.
    fun loadMore() {
        // isFetching is set before the coroutine starts, so a second call in the same frame
        // returns here instead of loading the same page twice.
        if (isFetching) return
        isFetching = true
        scope.launch {
            try {
                // The id list is fetched on the first call only and reused, so later pages cost
                // only per-collection requests.
                val ids = collectionIds ?: tmdb.collectionIds().also { collectionIds = it }
                val next = ids.drop(idOffset).take(step)
                // The offset grows by the ids taken, not by the collections kept: with 24 ids
                // taken and 3 null results, 21 items are added but the offset still moves by 24.
                idOffset += next.size
                items.addAll(next.mapNotNull { tmdb.collection(it) })
                lastError = null
            } catch (e: Exception) {
                lastError = e.message
            } finally {
                // Reset in finally so that a failed page does not block later retries.
                isFetching = false
            }
        }
    }

    LaunchedEffect(Unit) { if (items.isEmpty()) loadMore() }
    // True once the last visible row is within two rows of the end of the list.
    val nearEnd by remember { derivedStateOf { val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0; last >= listState.layoutInfo.totalItemsCount - 2 } }
    // Keyed on items.size so the check runs again after each page, even when nearEnd stays true.
    // Paging stops once the offset reaches the id count.
    LaunchedEffect(nearEnd, items.size) {
        if (nearEnd && items.isNotEmpty() && idOffset < (collectionIds?.size ?: 0)) loadMore()
    }
    WithColumns { columnWidth ->
        val columns = when {
            isTv -> 4
            columnWidth < 4 -> 1
            columnWidth < 6 -> 2
            else -> 3
        }
        LazyColumn(state = listState, contentPadding = pagePadding()) {
            item(key = "h") { Text("Коллекции", style = MaterialTheme.typography.headlineSmall) }
            gridItems(items, columns, { it.id }) { collection ->
                Row(
                    Modifier.fillMaxWidth().clickable { nav(Route.Collection(collection.id, collection.name)) }.background(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.small)
                        .padding(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) { Column(Modifier.fillMaxWidth()) { Text(collection.name, maxLines = 2, style = MaterialTheme.typography.titleSmall) } }
            }
            item(key = "tail") {
                lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (isFetching) Loading()
            }
        }
    }
}
