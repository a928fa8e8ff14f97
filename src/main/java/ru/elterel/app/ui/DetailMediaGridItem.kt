/*
 * Lazy-list item laying the parts out as a card grid. WithColumnsFixed supplies the column count
 * to CardGrid, and each part becomes a MediaCard with the fixed type "movie".
 */
package ru.elterel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.elterel.app.data.MediaItem
import ru.elterel.app.data.Tmdb

internal class DetailMediaGridItem(
  private val parts: List<MediaItem>,
  private val tmdb: Tmdb,
  private val genres: Map<Int, String>,
  private val open: (String, Int) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    WithColumnsFixed { columns ->
      CardGrid(parts, columns) { part -> MediaCard(part, "movie", tmdb, genres, open) }
    }
  }
}
