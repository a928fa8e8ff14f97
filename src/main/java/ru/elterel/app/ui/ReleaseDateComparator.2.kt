package ru.elterel.app.ui

import ru.elterel.app.data.MediaItem

// Items without a release date sort last.
internal class ReleaseDateComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int {
        // Dates compare as strings, so "2001-05-03" < "9999"; null or empty dates become "9999".
        val af = a.releaseDate?.takeIf { it.isNotEmpty() } ?: "9999"
        val bf = b.releaseDate?.takeIf { it.isNotEmpty() } ?: "9999"
        return af.compareTo(bf)
    }
}
