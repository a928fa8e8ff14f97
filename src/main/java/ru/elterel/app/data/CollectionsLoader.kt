package ru.elterel.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Loads several TMDB collections in parallel for the home screen.
 * Failure-tolerant: a single bad id just gets dropped instead of sinking
 * the whole row. */
class CollectionsLoader(
    private val ids: List<Int>,
    private val tmdb: Tmdb,
) {
    /**
     * Waits for every request. The result keeps the order of ids with failed ones removed, and
     * empty ids give an empty list.
     */
    suspend fun load(): List<Collection> = coroutineScope {
        ids
            .map { async { CollectionLoader(tmdb, it).load() } }
            .awaitAll().filterNotNull()
    }
}
