/*
 * Fetches page 1 of popular movies as raw text and decodes it into a Page.
 */
package ru.elterel.app.data

/** TMDB `/movie/popular` page 1. */
class PopularMoviesPage1Loader(private val tmdb: Tmdb) {
    suspend fun load(): Page = tmdb.json.decodeFromString<Page>(
        tmdb.raw(
            "/movie/popular",
            mapOf("page" to 1),
        ),
    )
}
