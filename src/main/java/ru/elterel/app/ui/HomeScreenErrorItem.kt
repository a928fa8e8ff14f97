/*
 * Adds one warning item that shows the load error's message.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import ru.elterel.app.data.Tmdb

// Элемент ошибки загрузки главной.
internal fun LazyListScope.homeScreenErrorItem(data: Load<Pair<List<Tmdb.Section>, Map<Int, String>>>) {
    item {
        // data must be Load.Err; any other state throws on the cast.
        Notice(
            "Не удалось загрузить данные (${(data as Load.Err).message}).",
            warn = true,
        )
    }
}
