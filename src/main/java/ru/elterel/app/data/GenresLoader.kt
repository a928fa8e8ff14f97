package ru.elterel.app.data

/** Requests the `movie` genres first, then returns the `tv` genre list.
 * The result of the `movie` request is not part of the returned list. */
class GenresLoader(private val tmdb: Tmdb) {
    suspend fun load(): List<Genre> {
        // Finishes before the tv request starts, and any exception it throws propagates.
        tmdb.genres("movie")
        return tmdb.genres("tv")
    }
}
