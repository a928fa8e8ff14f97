package ru.elterel.app.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import kotlinx.coroutines.delay
import ru.elterel.app.data.Tmdb

@Composable
fun <T> rememberLoad(vararg keys: Any, block: suspend () -> T): Load<T> {
    // New keys give a fresh state, so it shows Loading again instead of the previous result.
    val state = remember(*keys) { mutableStateOf<Load<T>>(Load.Loading) }
    // When the keys change, the running load is cancelled and started again.
    LaunchedEffect(*keys) {
        state.value = runCatching { block() }
            .fold({ Load.Ok(it) }, { Load.Err(it.message ?: "ошибка") })
    }
    return state.value
}

/** «Главная» — ряды TMDB. */
@Composable
fun HomeScreen(tmdb: Tmdb, nav: (String) -> Unit, open: (String, Int) -> Unit) {
    val tv = LocalIsTv.current
    // Unit as the key loads once while this screen stays in composition.
    val data = rememberLoad(Unit) {
        // TV берёт больше карточек
        val sections = tmdb.home(if (tv) 14 else 12)
        val genres = tmdb.genreMap()
        sections to genres
    }
    val firstFocus = remember { FocusRequester() }
    // TV: когда ряды загрузились — просим фокус на первую секцию,
    // чтобы навигация D-pad/джойстиком началась с реального контента.
    // delay — дать сетке замерить размеры после смены состояния;
    // ошибка запроса фокуса игнорируется
    LaunchedEffect(data is Load.Ok) {
        // The effect is keyed only on the Ok flag, so it runs once when loading succeeds.
        if (tv && data is Load.Ok) {
            delay(100)
            runCatching { firstFocus.requestFocus() }
        }
    }
    WithColumns { cols ->
        LazyColumn(contentPadding = pagePadding()) {
            when (val d = data) {
                is Load.Loading -> item { Loading() }
                is Load.Err -> homeScreenErrorItem(d)
                is Load.Ok -> {
                    val (sections, genres) = d.value
                    // Item keys carry the section index because the same title can appear in
                    // several sections, and LazyColumn keys must be unique.
                    sections.forEachIndexed { si, sec ->
                        homeScreenSectionItem(sec, nav)
                        gridItems(
                            sec.items,
                            cols,
                            key = { "s$si-${it.id}" },
                        ) { m ->
                            // firstFocus — на картах первой секции (самой верхней),
                            // туда фокус «приземляется» при входе в экран с пульта;
                            // пустой Modifier для остальных
                            HomeScreenMediaCard(sec, tmdb, genres, open, si, firstFocus)(m)
                        }
                    }
                }
            }
        }
    }
}
