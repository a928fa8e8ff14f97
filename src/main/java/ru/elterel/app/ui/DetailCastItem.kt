/*
 * Renders one cast member as a centered column: a round profile image loaded asynchronously, then
 * the name and the character line. The class is itself a composable function object, so one
 * instance built with a Tmdb is invoked once per member.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ru.elterel.app.data.CastMember
import ru.elterel.app.data.Tmdb

internal class DetailCastItem(
  private val tmdb: Tmdb,
) : @Composable (CastMember) -> Unit {
  @Composable
  override fun invoke(cast: CastMember) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      // The image model comes from tmdb.img with the profile path and the "w185" key; it is
      // clipped to an 84 dp circle and cropped to fill it.
      AsyncImage(
        model = tmdb.img(cast.profilePath, "w185"),
        contentDescription = cast.name,
        modifier = Modifier.size(84.dp).clip(CircleShape).background(Z.panel2),
        contentScale = ContentScale.Crop,
      )
      Text(cast.name, color = Z.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp), textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
      // A null character becomes an empty string, so this Text is still laid out under the name.
      Text(cast.character ?: "", color = Z.muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
    }
  }
}
