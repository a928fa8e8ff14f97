/*
 * Passes the detail, the genre names keyed by id, the open callback and the Context to DetailTabs
 * unchanged.
 */
package ru.elterel.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import ru.elterel.app.data.Detail
import ru.elterel.app.data.Tmdb

// Блок вкладок: LazyColumn-item, DetailTabs(...).
@Composable
internal fun DetailTabsItem(
    tmdb: Tmdb, detail: Detail, genres: Map<Int, String>,
    open: (String, Int) -> Unit, context: Context,
) {
    DetailTabs(tmdb, detail, genres, open, context)
}
