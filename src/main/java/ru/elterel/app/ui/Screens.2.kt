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
    // Changing q re-keys the paging state below, so a new query starts with an empty list at page
    // 0.
    var q by remember(initial) { mutableStateOf(initial) }
    val items = remember(q) { mutableStateListOf<MediaItem>() }
    var page by remember(q) { mutableIntStateOf(0) }
    // Starts at Int.MAX_VALUE so the first loadMore passes the page >= totalPages check before any
    // response has set the real count.
    var totalPages by remember(q) { mutableIntStateOf(Int.MAX_VALUE) }
    var loading by remember(q) { mutableStateOf(false) }
    var error by remember(q) { mutableStateOf<String?>(null) }
    var genres by remember { mutableStateOf<List<Genre>>(emptyList()) }
    var showFilters by remember { mutableStateOf(false) }
    var showSort by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    val genreNames = remember(genres) { genres.associate { it.id to it.name } }

    // Загружает следующую страницу в корутине экрана.
    fun loadMore() {
        // The loading flag stops duplicate requests for the same page, and the page check stops
        // requests after the last page.
        if (loading || page >= totalPages) return
        loading = true; error = null
        scope.launch {
            try {
                val result = tmdb.list(q, page + 1)
                items += result.items
                page = result.page
                totalPages = result.totalPages
            } catch (e: Exception) {
                error = e.message ?: "Ошибка загрузки"
            } finally {
                loading = false
            }
        }
    }

    // Загрузить жанры для фильтра.
    LaunchedEffect(q.type) {
        // If loading genres fails, the list is empty and the filters dialog still opens.
        genres = runCatching { tmdb.genres(q.type) }.getOrElse { emptyList() }
    }
    // Loads the first page whenever the query changes.
    LaunchedEffect(q) { loadMore() }

    // Подгрузка при приближении к концу списка.
    val nearEnd by remember { derivedStateOf {
        // With an empty list both values fall back to 0, so nearEnd is true. That is why the
        // effect below also requires items. Example: with 20 items, showing index 17 triggers the
        // next page.
        val info = listState.layoutInfo.visibleItemsInfo.lastOrNull()
        (info?.index ?: 0) >= listState.layoutInfo.totalItemsCount - 3
    }}
    // Keying on items.size makes it load again after a page arrives if the end is still in view,
    // for example when a short page does not fill the screen.
    LaunchedEffect(nearEnd, items.size) { if (nearEnd && items.isNotEmpty()) loadMore() }

    val sortLabels = listOf("popular" to "Популярные", "new" to "Новинки", "rated" to "По рейтингу")

    WithColumns {
        val title = when (q.type) { "movie" -> "Фильмы"; "tv" -> "Сериалы"; "anime" -> "Аниме"; else -> "Список" }
        Column(Modifier.fillMaxSize().background(ZP.Bg)) {
            TopBar(title, onBack = { nav("home") }, Modifier.background(ZP.Surface))

            // Панель сортировки и фильтров.
            Row(
                Modifier.fillMaxWidth().background(ZP.Surface).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    sortLabels.find { it.first == q.sort }?.second ?: "Популярные",
                    color = ZP.Red, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { showSort = true },
                )
                Spacer(Modifier.width(10.dp))
                // Each non-default filter adds 1. For example, a year and a genre show "Фильтры
                // (2)".
                val filterCount = (if (q.year.isNotEmpty()) 1 else 0) + (if (q.genreId != 0) 1 else 0) +
                    (if (q.minRating > 0) 1 else 0) + (if (q.country.isNotEmpty()) 1 else 0)
                Text(
                    if (filterCount > 0) "Фильтры ($filterCount)" else "Фильтры",
                    color = if (filterCount > 0) ZP.Accent else ZP.Text, fontSize = 13.sp,
                    modifier = Modifier.clickable { showFilters = true },
                )
                Spacer(Modifier.weight(1f))
                if (filterCount > 0)
                    Text("Сбросить", color = ZP.MutedDim, fontSize = 12.sp,
                        modifier = Modifier.clickable { q = Tmdb.ListQuery(type = q.type) })
            }

            // The full-screen spinner shows only on the first load. Later pages show the footer
            // spinner instead.
            if (items.isEmpty() && loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = ZP.Red)
                }
            } else {
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Item ids must be unique across pages, because LazyColumn does not accept
                    // duplicate keys.
                    items(items, key = { it.id }) { item ->
                        PosterCard(item, 110.dp, onClick = { open(q.type, item.id) })
                    }
                    if (loading) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = ZP.Red, strokeWidth = 2.dp)
                            }
                        }
                    }
                }
            }
            if (error != null) {
                Text(error!!, color = ZP.Danger, fontSize = 12.sp, modifier = Modifier.padding(8.dp))
            }
        }
    }

    if (showSort) {
        PickerDialog(
            title = "Сортировка", options = sortLabels, selected = q.sort,
            onPick = { q = q.copy(sort = it); showSort = false }, onDismiss = { showSort = false },
        )
    }
    if (showFilters) {
        FiltersDialog(
            genres = genres, query = q,
            onApply = { q = it; showFilters = false }, onDismiss = { showFilters = false },
        )
    }
}
