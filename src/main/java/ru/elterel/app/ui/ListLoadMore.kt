/*
 * Pages through a Tmdb list query into a shared Compose item list, using thin getters and setters
 * over the MutableState holders for the query, page counters, loading flag, error and UI flags.
 * loadMore checks the loading flag and whether pages remain, then fetches pages in a coroutine and
 * appends items whose ids are not already shown. Within this file, only loadMore calls the private
 * setters for page, total pages, loading and error.
 */
package ru.elterel.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elterel.app.data.Genre
import ru.elterel.app.data.MediaItem
import ru.elterel.app.data.Tmdb

internal fun getQuery(state: MutableState<Tmdb.ListQuery>): Tmdb.ListQuery = state.value

internal fun getPage(state: MutableIntState): Int = state.intValue

private fun setPage(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun getTotalPages(state: MutableIntState): Int = state.intValue

private fun setTotalPages(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getError(state: MutableState<String?>): String? = state.value

private fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun getGenres(state: MutableState<List<Genre>>): List<Genre> = state.value

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

internal fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isShown(state: MutableState<Boolean>): Boolean = state.value

internal fun setShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun loadMore(
    scope: CoroutineScope, loading: MutableState<Boolean>,
    page: MutableIntState, totalPages: MutableIntState, tmdb: Tmdb,
    items: SnapshotStateList<MediaItem>, query: MutableState<Tmdb.ListQuery>,
    error: MutableState<String?>
) {
    // Setting loading before the launch makes an overlapping call do nothing until finally clears
    // it, and with page and totalPages both 0 nothing is fetched at all.
    if (!isLoading(loading) && getPage(page) < getTotalPages(totalPages)) {
        setLoading(loading, true)
        scope.launch {
            // Keep pulling pages until at least 12 new items were added or no pages are left.
            var added = 0
            try {
                while (added < 12 && getPage(page) < getTotalPages(totalPages)) {
                    // page counts pages already fetched, so after page 3 this requests page 4.
                    val res = tmdb.listPage(getQuery(query), getPage(page) + 1)
                    // The page advances only after listPage returns, so a throwing request leaves
                    // page unchanged and a later call retries that same page.
                    setPage(page, getPage(page) + 1)
                    // A reported total of 800 becomes 500, so paging stops after page 500.
                    setTotalPages(totalPages, minOf(res.totalPages, 500))
                    // Items dropped because their id is already present do not count toward the
                    // 12.
                    val fresh = tmdb.filterList(getQuery(query), res.results).filter { n -> items.none { it.id == n.id } }
                    items.addAll(fresh)
                    added += fresh.size
                }
            } catch (e: Exception) {
                // The loop stops at the first failure, items added before it stay, and the stored
                // message may be null.
                setError(error, e.message)
            } finally {
                setLoading(loading, false)
            }
        }
    }
}
