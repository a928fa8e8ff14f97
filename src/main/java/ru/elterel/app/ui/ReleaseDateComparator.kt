/*
 * Sorts media items by ascending release-date string; a null or empty date becomes "9999", placing
 * it after a date like "2001-05-01".
 */
package ru.elterel.app.ui

import ru.elterel.app.data.MediaItem

class ReleaseDateComparator : Comparator<MediaItem> {
  override fun compare(a: MediaItem, b: MediaItem) =
    compareValues(a.releaseDate.orEmpty().ifEmpty { "9999" }, b.releaseDate.orEmpty().ifEmpty { "9999" })
}
