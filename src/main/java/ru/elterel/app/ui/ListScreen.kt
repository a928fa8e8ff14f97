/*
 * Shows a paginated, column-adaptive grid of media from Tmdb for one query, with dialogs to change
 * its sort and filters. The query is the central state: the item list, page counters and loading
 * and error flags are remembered keyed on it, so each new query from a dialog starts empty and
 * LaunchedEffect(q) fetches its first page. Later pages are requested when the last visible row
 * comes within three of the end. Genres are fetched per media type for the filter dialog and for
 * id-to-name lookup.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.elterel.app.data.Genre
import ru.elterel.app.data.MediaItem
import ru.elterel.app.data.Tmdb

/** Фильмы / сериалы / аниме — постеры с подгрузкой при скролле. */
@Composable
fun ListScreen(tmdb: Tmdb, initial: Tmdb.ListQuery, nav: (String) -> Unit, open: (String, Int) -> Unit) {
    val queryState = remember(initial) { mutableStateOf(initial) }
    var q by queryState
    val items = remember(q) { mutableStateListOf<MediaItem>() }
    val pageState = remember(q) { mutableIntStateOf(0) }
    // Reset to Int.MAX_VALUE with every new query, so no page limit applies until one is known.
    val totalPages = remember(q) { mutableIntStateOf(Int.MAX_VALUE) }
    val loadingState = remember(q) { mutableStateOf(false) }
    val errorState = remember(q) { mutableStateOf<String?>(null) }
    var genres by remember { mutableStateOf<List<Genre>>(emptyList()) }
    val showFiltersState = remember { mutableStateOf(false) }
    val showSortState = remember { mutableStateOf(false) }
    var showFilters by showFiltersState
    var showSort by showSortState
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    val genreNames = remember(genres) { genres.associate { it.id to it.name } }

    // Загружает следующую страницу в корутине экрана.
    fun loadMore() = loadMore(scope, loadingState, pageState, totalPages, tmdb, items, queryState, errorState)

    // Загрузить жанры для фильтра.
    LaunchedEffect(q.type) {
        // Keyed on type only, so changing sort does not refetch genres; a failed request leaves
        // the filter with no genres.
        genres = runCatching { tmdb.genres(q.type) }.getOrElse { emptyList() }
    }
    LaunchedEffect(q) { loadMore() }

    // Подгрузка при приближении к концу списка.
    val nearEnd by remember { derivedStateOf {
        // With 20 items and index 17 as the last visible one, 17 >= 20 - 3 holds and nearEnd is
        // true; an empty list also gives 0 >= -3.
        val info = listState.layoutInfo.visibleItemsInfo.lastOrNull()
        (info?.index ?: 0) >= listState.layoutInfo.totalItemsCount - 3
    }}
    // Keying on items.size re-fires after each appended page while still near the end; the
    // isNotEmpty check leaves the first page to the effect above.
    LaunchedEffect(nearEnd, items.size) { if (nearEnd && items.isNotEmpty()) loadMore() }

    val sortLabels = listOf("popular" to "Популярные", "new" to "Новинки", "rated" to "По рейтингу")

    WithColumns { cols ->
        ListScreenContent(listState, queryState, nav, items, tmdb, genreNames, open, errorState, loadingState, pageState, sortLabels, showFiltersState, showSortState, cols)
    }

    if (showSort) {
        PickerDialog(
            title = "Сортировка", options = sortLabels, selected = q.sort,
            onPick = { q = q.copy(sort = it); showSort = false }, onDismiss = { showSort = false },
        )
    }
    if (showFilters) {
        FiltersDialog(
            genres, current = q,
            onApply = { q = it; showFilters = false }, onDismiss = { showFilters = false },
        )
    }
}
