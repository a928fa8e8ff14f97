/*
 * Shows a load failure's message as a notice in a lazy list; callers must pass a Load.Err, since
 * invoke casts result to it.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.elterel.app.data.MediaItem

internal class SearchErrorItem(
    private val result: Load<Pair<List<MediaItem>, Map<Int, String>>>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Notice(
            "Ошибка загрузки: ${(result as Load.Err).message}",
            true
        )
    }
}
