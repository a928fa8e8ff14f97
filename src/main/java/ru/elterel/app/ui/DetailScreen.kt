/*
 * Builds the detail page for one title. DetailScreen loads the detail and the genre map together.
 * For a movie that belongs to a collection it runs a second load for the collection's parts.
 * Everything sits in one LazyColumn of keyed items: the top block, the inline player when not on
 * TV, the tabs, and the collection grid. DetailInfo formats the facts. DetailTabs switches between
 * the recommendation and cast grids. CardGrid and WithColumnsFixed lay the cards out in rows whose
 * column count comes from the screen width.
 */
package ru.elterel.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.elterel.app.data.Detail
import ru.elterel.app.data.SavedStore
import ru.elterel.app.data.Tmdb

/**
 * Month abbreviations in the genitive case, indexed by month number minus one. Only ruDate uses
 * them.
 */
private val MONTHS = listOf("янв.", "февр.", "марта", "апр.", "мая", "июня", "июля", "авг.", "сент.", "окт.", "нояб.", "дек.")

/**
 * Turns a dash-separated year-month-day string into day, month word and year, so "2023-07-05"
 * gives "5 июля 2023", because toInt drops the leading zero. Null gives an empty string, and fewer
 * than three parts returns the input unchanged. Day and month must be numeric and the month must
 * be 1 to 12, or toInt or the list index throws.
 */
private fun ruDate(d: String?): String {
    if (d == null) return ""
    val p = d.split("-")
    if (p.size < 3) return d
    return "${p[2].toInt()} ${MONTHS[p[1].toInt() - 1]} ${p[0]}"
}

/**
 * Splits minutes into hours and minutes and leaves out any zero part: 135 gives "2 ч. 15 мин.",
 * 120 gives "2 ч." and 45 gives "45 мин.". Null or 0 gives an empty string.
 */
private fun runtimeText(min: Int?): String {
    if (min == null || min == 0) return ""
    val h = min / 60
    val m = min % 60
    return listOfNotNull(
        if (h > 0) "$h ч." else null,
        if (m > 0) "$m мин." else null
    ).joinToString(" ")
}

/**
 * Renders the page in three states, loading, error or loaded. When loaded, the page's parts appear
 * as separately keyed items, so the list can tell them apart as optional ones come and go.
 */
@Composable
fun DetailScreen(tmdb: Tmdb, saved: SavedStore, type: String, id: Int, open: (String, Int) -> Unit, nav: (String) -> Unit) {
    val ctx = LocalContext.current
    val tv = LocalIsTv.current
    // The load is remembered per type and id, and its value pairs the detail with the genre map
    // that the card grids use.
    val load = rememberLoad(type, id) { tmdb.detail(type, id) to tmdb.genreMap() }
    val d0 = (load as? Load.Ok)?.value?.first
    // Only movies look up a collection, so for tv the second load never starts and col stays null.
    val collectionRef = d0?.belongsToCollection?.takeIf { type == "movie" }
    val col = collectionRef?.let { rememberLoad(it.id) { tmdb.collection(it.id) } }
    // Collecting the store as state makes isSaved recompute whenever saved items change.
    val savedItems by saved.items.collectAsState()
    val focusPlayer = remember { FocusRequester() }
    val topListState = rememberLazyListState()
    val detailScope = rememberCoroutineScope()
    LazyColumn(state = topListState, contentPadding = pagePadding()) {
        when (load) {
            is Load.Loading -> item { Notice("Загрузка…", true) }
            is Load.Err -> item { DetailErrorNotice(load) }
            is Load.Ok -> {
                val d = load.value.first
                val genres = load.value.second
                // An entry counts as saved only if both its type and its id match, because the
                // same id can exist under both types.
                val isSaved = savedItems.any { it.type == type && it.id == d.id }
                // If the player URL is null, there is no inline player item.
                val playerUrl = tmdb.cfg.playerUrl(type, d.id, d.imdb)
                item(key = "top") {
                    DetailScreenItem(tv, ctx, playerUrl, d, detailScope, topListState, saved, type, isSaved, tmdb, focusPlayer)
                }
                // Не на ТВ плеер встраивается прямо в страницу.
                if (!tv && playerUrl != null) item(key = "player") {
                    DetailInlinePlayer(playerUrl)
                }
                item(key = "tabs") {
                    DetailTabsItem(tmdb, d, genres, open, ctx)
                }
                // The parts come from the collection only once its own load succeeds. They are
                // filtered by tmdb.visible and ordered with ReleaseDateComparator.
                val parts = (col as? Load.Ok)?.value?.parts
                    ?.filter { tmdb.visible(it) }
                    ?.sortedWith(ReleaseDateComparator())
                // The heading and grid appear only when at least two parts remain after filtering.
                if (parts != null && parts.size > 1) {
                    item(key = "colh") { DetailCollectionSection(nav, d)(this) }
                    item(key = "colgrid") { DetailMediaGridItem(parts, tmdb, genres, open)(this) }
                }
            }
        }
    }
    // На ТВ после загрузки фокус ставится на плеер, а список
    // прокручивается в начало.
    LaunchedEffect(load is Load.Ok) {
        // The effect's key is the boolean, so it runs when the load first becomes Ok rather than
        // on every recomposition. It does nothing on non-TV. runCatching absorbs requestFocus
        // throwing if the requester is not attached yet. The scroll back to the first item happens
        // 50 ms after the focus request.
        if (load is Load.Ok && tv) {
            runCatching { focusPlayer.requestFocus() }
            delay(50)
            topListState.scrollToItem(0)
        }
    }
}

/**
 * Shows the title, then the original title only when it is non-empty and different, then a column
 * of label and value facts. Each fact is skipped when its data is missing.
 */
@Composable
internal fun DetailInfo(d: Detail, type: String, centered: Boolean = false) {
    val center = if (centered) TextAlign.Center else TextAlign.Start
    Text(
        d.displayTitle,
        Modifier.fillMaxWidth(),
        color = Z.text,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        textAlign = center,
        lineHeight = 30.sp
    )
    if (d.originalDisplay.isNotEmpty() && d.originalDisplay != d.displayTitle) {
        Text(d.originalDisplay, Modifier.fillMaxWidth().padding(top = 2.dp), color = Z.muted, fontSize = 14.sp, textAlign = center)
    }
    Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val crew = d.credits?.crew.orEmpty()
        // Directors are the distinct names with the Director job. If there are none, the createdBy
        // names are used instead.
        val directors = crew.filter { it.job == "Director" }.map { it.name }.distinct()
            .ifEmpty { d.createdBy.map { it.name } }
        // Writers are at most three distinct names with the Screenplay, Writer or Novel job, in
        // crew order.
        val writers = crew.filter { it.job == "Screenplay" || it.job == "Writer" || it.job == "Novel" }
            .map { it.name }.distinct().take(3)
        // The running time falls back to the first episode run time. A value of 0 or below shows
        // no fact.
        val rt = d.runtime ?: d.episodeRunTime.firstOrNull()
        d.date?.let { Fact("Дата выхода", ruDate(it)) }
        if (d.productionCountries.isNotEmpty()) Fact("Страна", d.productionCountries.joinToString(", ") { it.name })
        if (d.genres.isNotEmpty()) Row(verticalAlignment = Alignment.Top) {
            Text("Жанры", Modifier.width(110.dp), color = Z.muted, fontSize = 14.sp)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                d.genres.forEach {
                    Text(
                        it.name,
                        Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(Z.panel2)
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        color = Z.text,
                        fontSize = 12.sp
                    )
                }
            }
        }
        if (directors.isNotEmpty()) Fact(if (type == "tv") "Создатели" else "Режиссёр", directors.joinToString(", "))
        if (writers.isNotEmpty()) Fact("Сценарий", writers.joinToString(", "))
        if (rt != null && rt > 0) Fact("Время", runtimeText(rt))
        if (type == "tv" && d.numberOfSeasons != null) Fact("Сезоны", d.numberOfSeasons.toString())
    }
}

@Composable
private fun Fact(label: String, value: String) {
    // The fixed 110 dp label width lines up the values of every fact, and the genre row uses the
    // same width.
    Row(verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(110.dp), color = Z.muted, fontSize = 14.sp)
        Text(value, color = Z.text, fontSize = 14.sp)
    }
}

@Composable
internal fun Overview(d: Detail) {
    val ov = d.overview
    if (!ov.isNullOrBlank()) {
        Text(ov, Modifier.padding(bottom = 16.dp), color = Z.text, fontSize = 14.sp, lineHeight = 23.sp)
    }
}

@Composable
internal fun DetailTabs(tmdb: Tmdb, d: Detail, genres: Map<Int, String>, open: (String, Int) -> Unit, ctx: Context) {
    // The trailer is the first YouTube video of type Trailer or Teaser. The trailer tab exists
    // only when one is found, which keeps the non-null assertion in the click handler valid.
    val trailer = d.videos?.results.orEmpty().firstOrNull { it.site == "YouTube" && (it.type == "Trailer" || it.type == "Teaser") }
    val tabs = listOfNotNull("similar" to "Похожие", "cast" to "Актёры", if (trailer != null) "trailer" to "Трейлер" else null)
    // The active tab survives configuration changes. Clicking the trailer tab never makes it
    // active: it opens the video with an ACTION_VIEW intent instead. runCatching swallows the
    // failure if no activity can handle the intent.
    var active by rememberSaveable { mutableStateOf("similar") }
    val tv = LocalIsTv.current
    Row(
        Modifier.padding(top = 12.dp, bottom = 16.dp).let { if (tv) it else it.fillMaxWidth() },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
            tabs.forEach { (value, label) ->
                val isActive = active == value
                ZButton(label, if (tv) Modifier else Modifier.weight(1f), selected = isActive) {
                    if (value == "trailer") {
                        val url = "https://www.youtube.com/watch?v=${trailer!!.key}"
                        val uri = Uri.parse(url)
                        runCatching {
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        }
                    }
                    else active = value
                }
            }
    }
    // Any value other than "cast" shows recommendations, so "similar" is the default branch.
    when (active) {
        "cast" -> {
            // Shows at most 18 cast members, in one more column than the recommendations use.
            val cast = d.credits?.cast.orEmpty().take(18)
            if (cast.isEmpty()) Notice("Нет данных об актёрах.") else WithColumnsFixed { n ->
                CardGrid(cast, n + 1) { DetailCastItem(tmdb)(it) }
            }
        }
        else -> {
            // Recommendations pass tmdb.visible first and are then capped at 12.
            val rec = d.recommendations?.results.orEmpty().filter { tmdb.visible(it) }.take(12)
            if (rec.isEmpty()) Notice("Похожих не нашлось.") else WithColumnsFixed { n ->
                CardGrid(rec, n) { DetailMediaItem(tmdb, genres, open)(it) }
            }
        }
    }
}

@Composable
fun <T> CardGrid(items: List<T>, columns: Int, content: @Composable (T) -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        items.chunked(columns).forEach { rowItems ->
            Row(
                Modifier.fillMaxWidth().padding(bottom = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowItems.forEach { item ->
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { content(item) }
                }
                repeat(columns - rowItems.size) {
                    Box(Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
fun WithColumnsFixed(content: @Composable (Int) -> Unit) {
    val tv = LocalIsTv.current
    val ctx = LocalContext.current
    // Ширина экрана за вычетом боковых отступов.
    val viewportW = (ctx.resources.configuration.screenWidthDp.dp) - (if (tv) 114.dp + 96.dp else 32.dp)
    content(gridColumns(viewportW, tv))
}
