/*
 * Shared Compose building blocks for a media catalog that runs on both TV and touch devices.
 * focusCard makes an element clickable and, while it holds focus, scales it up, raises it and
 * outlines it. PosterCard wraps its poster area in focusCard and overlays RatingBadge, whose color
 * comes from ratingColor. MediaCard turns a MediaItem into a title, poster URL and year/genre line
 * for PosterCard. WithColumns measures the available width and picks a column count through
 * gridColumns, which callers can pass to gridItems to lay out cards in evenly sized rows.
 */
package ru.elterel.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil3.compose.AsyncImage
import kotlin.math.roundToInt
import ru.elterel.app.data.MediaItem
import ru.elterel.app.data.Tmdb

// ---- TV focus ----

/** Border + slight scale animation when the element receives focus. */
@Composable
fun Modifier.focusCard(
    shape: RoundedCornerShape = RoundedCornerShape(8.dp),
    scale: Float = 1.07f,
    onClick: () -> Unit,
): Modifier {
    // The same source is handed to clickable below, so that element's focus events drive focused;
    // remember keeps one source across recompositions.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // Animates between 1 and the requested scale, so the default 1.07 draws a 100dp card at 107dp;
    // graphicsLayer scales only the drawing, not the measured size.
    val s by animateFloatAsState(if (focused) scale else 1f, label = "focus")
    // Raising zIndex lets the enlarged focused element draw over its neighbours; indication is
    // null because the border and scale take the place of the default press highlight.
    return this
        .zIndex(if (focused) 1f else 0f)
        .graphicsLayer { scaleX = s; scaleY = s }
        .border(
            width = if (focused) 3.dp else 0.dp,
            color = if (focused) Z.accent else Color.Transparent,
            shape = shape,
        )
        .clickable(interactionSource = source, indication = null, onClick = onClick)
}

// ---- rating ----

fun ratingColor(v: Double): Color {
    // Rounds to one decimal first so the color agrees with the badge text: 6.96 becomes 7.0, shows
    // as "7.0" and takes the 7.0 branch.
    val r = (v * 10).roundToInt() / 10.0
    return when {
        r >= 7.0 -> Z.good
        r >= 5.5 -> Z.mid
        else -> Z.badge
    }
}

@Composable
fun RatingBadge(rating: Double, modifier: Modifier = Modifier) {
    // Zero or negative ratings draw nothing, so unrated items carry no badge.
    if (rating <= 0) return
    Box(
        modifier
            .clip(RoundedCornerShape(5.dp))
            .background(ratingColor(rating))
            .border(1.dp, Color.White.copy(alpha = 0.20f), RoundedCornerShape(5.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp)
    ) {
        // Same rounding as ratingColor; "%.1f" uses the default locale, so the decimal separator
        // follows the device settings.
        Text(
            "%.1f".format((rating * 10).roundToInt() / 10.0),
            color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        )
    }
}

// ---- cards ----

@Composable
fun PosterCard(
    title: String,
    posterUrl: String?,
    rating: Double,
    meta: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
) {
    Column(modifier) {
        // The 2:3 aspect ratio ties poster height to column width. focusRequester comes before
        // focusCard so it attaches to the focusable clickable, and clip and background come after
        // it so the focus border and scale wrap the whole rounded poster.
        val pm = Modifier.fillMaxWidth().aspectRatio(2f / 3f)
            .let { if (requester != null) it.focusRequester(requester) else it }
            .focusCard(onClick = onClick)
            .clip(RoundedCornerShape(8.dp))
            .background(Z.panel2)
            .border(1.dp, Z.border, RoundedCornerShape(8.dp))
        Box(pm) {
            // Without a URL only the panel background and the badge are shown.
            if (posterUrl != null) {
                AsyncImage(posterUrl, title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
            RatingBadge(rating, Modifier.align(Alignment.TopEnd).padding(6.dp))
        }
        Text(
            title,
            color = Z.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 18.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
        // An empty meta line is omitted rather than leaving a blank gap.
        if (meta.isNotEmpty()) {
            Text(
                meta,
                color = Z.muted, fontSize = 12.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

@Composable
fun MediaCard(
    item: MediaItem,
    kind: String?,
    tmdb: Tmdb,
    genres: Map<Int, String>,
    open: (String, Int) -> Unit,
    requester: FocusRequester? = null,
) {
    // The resolved type is captured here and passed with the item id to open on click.
    val type = item.type(kind)
    // The year is the first four characters of the date, so "2021-05-03" gives "2021"; a null or
    // empty date gives null and adds no separator.
    val year = item.date?.take(4)?.takeIf { it.isNotEmpty() }
    // Ids missing from the genres map are dropped and at most two names are kept, so ids a, b, c
    // with b unknown yield the names of a and c.
    val genreName = item.genreIds.mapNotNull { genres[it] }.take(2).joinToString(", ").takeIf { it.isNotEmpty() }
    // meta joins the non-null parts, e.g. "2021 / Drama"; if both are null it is empty and
    // PosterCard hides it.
    PosterCard(
        title = item.displayTitle,
        posterUrl = tmdb.img(item.posterPath, "w342"),
        rating = item.voteAverage,
        meta = listOfNotNull(year, genreName).joinToString(" / "),
        onClick = { open(type, item.id) },
        requester = requester,
    )
}

/**
 * Emits one lazy list item per row rather than per element, so the list scrolls by rows.
 */
fun <T> LazyListScope.gridItems(
    items: List<T>,
    columns: Int,
    key: ((T) -> Any)? = null,
    hGap: Dp = 14.dp,
    content: @Composable (T) -> Unit,
) {
    // For example 10 items with 4 columns give rows of 4, 4 and 2; chunked throws if columns is
    // zero or negative.
    val rows = items.chunked(columns)
    // A row's key is the key of its first element, so rows stay distinct as long as element keys
    // are unique.
    val keyFn: ((Int) -> Any)? = key?.let { k -> { idx -> k(rows[idx].first()) } }
    items(rows.size, key = keyFn) { idx ->
        Row(
            Modifier.fillMaxWidth().padding(bottom = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(hGap),
            verticalAlignment = Alignment.Top,
        ) {
            // Every cell gets weight 1, so all cells in a row share its width equally.
            rows[idx].forEach { item ->
                Box(Modifier.weight(1f)) { content(item) }
            }
            // Fill the last row with empty cells so cards keep their width
            repeat(columns - rows[idx].size) {
                // With 2 items in a 4-column row, two spacers take the remaining half of the
                // width.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun Loading(modifier: Modifier = Modifier.fillMaxWidth().height(240.dp)) {
    // By default the spinner is centred in a full-width box 240dp tall.
    Box(modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            color = Z.accent, strokeWidth = 3.dp, modifier = Modifier.size(36.dp)
        )
    }
}

@Composable
fun Notice(text: String, warn: Boolean = false) {
    // warn switches to a fixed dark warning background; either way the text color stays the same.
    Box(
        Modifier.fillMaxWidth().padding(vertical = 8.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (warn) Color(0xFF4A1F1F) else Z.header)
            .padding(16.dp)
    ) {
        Text(text, color = Z.text, fontSize = 14.sp)
    }
}

@Composable
fun H1(text: String) {
    Text(
        text, color = Z.text, fontSize = 22.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 16.dp),
    )
}

@Composable
fun SectionTitle(text: String, onClick: (() -> Unit)? = null) {
    // The outer padding is applied before focusCard, so the focus border sits inside that spacing,
    // and the inner padding keeps the border off the text; without onClick the title is not
    // focusable.
    val base = Modifier.padding(top = 28.dp, bottom = 14.dp)
        .then(if (onClick != null) Modifier.focusCard(RoundedCornerShape(6.dp), scale = 1.03f, onClick = onClick) else Modifier)
        .padding(horizontal = 4.dp, vertical = 2.dp)
    Row(base, verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = Z.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (onClick != null) {
            // The arrow appears only on clickable titles, signalling that they lead somewhere.
            Text(" ›", color = Z.accentHover, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun ZButton(
    text: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    primary: Boolean = false,
    icon: ImageVector? = null,
    dot: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    // selected and primary share the accent background, and both drop the visible border below.
    val bg = when {
        selected -> Z.accent
        primary -> Z.accent
        else -> Z.panel2
    }
    Row(
        modifier.focusCard(shape, scale = 1.04f, onClick = onClick)
            .clip(shape)
            .background(bg)
            .border(1.dp, if (selected || primary) Color.Transparent else Z.border, shape)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = Z.text, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, softWrap = false,
        )
        // An optional small round dot after the label, drawn in Z.mid.
        if (dot) {
            Spacer(Modifier.width(6.dp))
            Box(Modifier.size(7.dp).clip(RoundedCornerShape(50)).background(Z.mid))
        }
    }
}

// ---- layout helpers ----

/** Page padding: more space on TV, compact on phone/tablet. */
@Composable
fun pagePadding(): PaddingValues =
    if (LocalIsTv.current) PaddingValues(start = 48.dp, end = 48.dp, top = 28.dp, bottom = 48.dp)
    else PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 24.dp)

/** Passes the number of grid columns for the available width to [content]. */
@Composable
fun WithColumns(content: @Composable (Int) -> Unit) {
    // The TV flag is read outside BoxWithConstraints and passed to gridColumns together with the
    // measured maxWidth.
    val tv = LocalIsTv.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        content(gridColumns(maxWidth, tv))
    }
}

/**
 * TV thresholds are inclusive and phone ones are strict: 1280dp on TV gives 6 columns, 700dp on a
 * phone gives 4, and exactly 640dp on a phone gives 3.
 */
fun gridColumns(widthDp: Dp, isTv: Boolean): Int = if (isTv) {
    when { widthDp >= 1300.dp -> 7; widthDp >= 1000.dp -> 6; else -> 5 }
} else {
    when { widthDp > 900.dp -> 6; widthDp > 640.dp -> 4; else -> 3 }
}
