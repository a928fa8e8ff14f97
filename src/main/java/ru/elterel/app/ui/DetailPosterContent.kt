/*
 * Draws the detail poster as a 2:3 rounded panel, with the TMDB image at w500 size cropped to fill
 * it and the vote-average badge over the top-right corner.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import ru.elterel.app.data.Detail
import ru.elterel.app.data.Tmdb

// Постер: aspectRatio 2:3; фон panel2 с рамкой; постер из TMDB; рейтинг-бейдж.
@Composable
internal fun DetailPosterContent(m: Modifier, tmdb: Tmdb, detail: Detail) {
    // Clipping before background and border keeps the fill and the image inside the 8 dp corners,
    // and the border reuses that shape so the outline matches.
    Box(
        m.aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp))
            .background(Z.panel2)
            .border(1.dp, Z.border, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Box draws its children in order, so the badge declared after the image sits above it.
        AsyncImage(
            tmdb.img(detail.posterPath, "w500"), detail.displayTitle,
            Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
        )
        // Рейтинг-бейдж TMDB в углу.
        RatingBadge(detail.voteAverage, Modifier.align(Alignment.TopEnd).padding(6.dp))
    }
}
