/*
 * Draws a clickable 16:9 card for a collection: a row of up to three poster images that overlap
 * one another, with a bottom bar holding the collection name and a part-count badge. Poster URLs
 * come from tmdb.img at size "w342". The outer Box clips everything to the rounded shape, so any
 * poster that extends past the edge is cut off. LocalIsTv switches the text and badge to smaller
 * sizes.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil3.compose.AsyncImage
import ru.elterel.app.data.Collection
import ru.elterel.app.data.Tmdb

// Collection card: a stack of up to three posters with the collection name and the part count.
@Composable
fun StackCard(collection: Collection, tmdb: Tmdb, onClick: () -> Unit) {
    val isTv = LocalIsTv.current
    val shape = RoundedCornerShape(8.dp)
    // Only parts that have a poster are drawn, at most three. With five parts and two posters, two
    // images appear. With no posters at all, only the panel background shows.
    val parts = collection.parts.filter { it.posterPath != null }.take(3)
    Box(
        Modifier.fillMaxWidth()
            .aspectRatio(16f / 9f)
            .focusCard(shape, scale = 1.04f, onClick = onClick)
            .clip(shape)
            .background(Z.panel2)
            .border(1.dp, Z.border, shape),
    ) {
        // Изображения — спереди-назад, каждый следующий немного смещён вправо
        Row(modifier = Modifier.fillMaxSize()) {
            // zIndex counts down (3, 2, 1 for three posters), so each poster draws above the one
            // to its right.
            parts.forEachIndexed { index, part ->
                AsyncImage(
                    model = tmdb.img(part.posterPath, "w342"),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .zIndex((parts.size - index).toFloat())
                        .layout { measurable, constraints ->
                            val overlap = if (index == 0) 0.dp else 12.dp
                            // After the first poster, each image is measured px wider than its
                            // weighted slot and placed px to the right. In a 100px slot with px =
                            // 30, the image spans 30 to 160 and reaches into the next slot.
                            val px = overlap.roundToPx()
                            val placeable = measurable.measure(
                                constraints.copy(
                                    minWidth = constraints.minWidth + px,
                                    maxWidth = constraints.maxWidth + px,
                                )
                            )
                            // Reporting the slot width, not the wider image width, keeps the Row
                            // spacing unchanged even though the image overflows.
                            layout(constraints.maxWidth, placeable.height) {
                                placeable.place(x = if (index == 0) 0 else px, y = 0)
                            }
                        }
                        .shadow(elevation = if (index < parts.size - 1) 10.dp else 0.dp),
                )
            }
        }
        // Плашка-строка: название + число частей
        Row(
            Modifier.align(Alignment.BottomCenter)
                .fillMaxWidth()
                .zIndex(10f)
                .background(Color(0xB338516A))
                .padding(start = 10.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name all width left after the badge, so a long name is cut to
            // one line with an ellipsis.
            Text(
                collection.cleanName,
                color = Color.White,
                fontSize = if (isTv) 11.sp else 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Box(
                Modifier
                    .padding(start = 6.dp)
                    .clip(RoundedCornerShape(if (isTv) 5.dp else 6.dp))
                    .background(Z.accent)
                    .padding(horizontal = if (isTv) 7.dp else 9.dp, vertical = if (isTv) 1.dp else 2.dp),
            ) {
                // The badge counts every part, including those without a poster, so it can be
                // larger than the number of images shown.
                Text(collection.parts.size.toString(), color = Color.White, fontSize = if (isTv) 11.sp else 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
