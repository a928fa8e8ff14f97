package ru.elterel.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elterel.app.data.Tmdb

// Loads further pages of collections into a list, one batch at a time, and tracks progress and errors.
// Only collections with at least one part that has a poster are kept.
internal fun loadMore(
    scope: CoroutineScope, loading: MutableState<Boolean>, tmdb: Tmdb, step: Int,
    items: SnapshotStateList<ru.elterel.app.data.Collection>, ids: MutableState<List<Int>?>,
    pos: MutableIntState, error: MutableState<String?>,
) {
    if (loading.value) return
    // Set before launching, so a repeat call made before the coroutine starts returns early.
    loading.value = true
    scope.launch {
        try {
            val all = ids.value ?: tmdb.collectionIds().also { ids.value = it }
            var added = 0
            while (added < step && pos.intValue < all.size) {
                // Requests only what is still missing: with step 20 and 15 added, the next batch
                // takes 5 ids.
                val batch = all.subList(pos.intValue, minOf(pos.intValue + step - added, all.size))
                // Advanced before fetching, so ids of a batch that throws are skipped rather than
                // retried.
                pos.intValue += batch.size
                val fetched = tmdb.collections(batch).filter { c -> c.parts.any { it.posterPath != null } }
                items.addAll(fetched)
                added += fetched.size
            }
        } catch (e: Exception) { error.value = e.message } finally { loading.value = false }
    }
}
