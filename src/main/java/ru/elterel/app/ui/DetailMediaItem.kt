/*
 * Renders one media item as a MediaCard with a null type, unlike the grid's fixed "movie", passing
 * the shared tmdb, genre map and open callback.
 */
package ru.elterel.app.ui

import androidx.compose.runtime.Composable
import ru.elterel.app.data.MediaItem
import ru.elterel.app.data.Tmdb

internal class DetailMediaItem(
  private val tmdb: Tmdb,
  private val genres: Map<Int, String>,
  private val open: (String, Int) -> Unit,
) : @Composable (MediaItem) -> Unit {
  @Composable
  override fun invoke(it: MediaItem) { MediaCard(it, null, tmdb, genres, open) }
}
