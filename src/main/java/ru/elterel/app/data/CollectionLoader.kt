package ru.elterel.app.data

/** Loads one TMDB collection. Failure-tolerant: returns null on any error
 * so a single bad collection doesn't sink its row on the home screen. */
class CollectionLoader(
    private val tmdb: Tmdb,
    private val id: Int,
) {
    /**
     * Any exception from the request or parsing becomes null instead of propagating.
     */
    suspend fun load(): Collection? = runCatching { tmdb.collection(id) }.getOrNull()
}
