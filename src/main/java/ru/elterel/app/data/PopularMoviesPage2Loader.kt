/*
 * Fetches popular movies page 2 as raw text, decoded into a Page.
 */
package ru.elterel.app.data

class PopularMoviesPage2Loader(private val tmdb: Tmdb) {
    suspend fun load(): Page = tmdb.json.decodeFromString<Page>(
        tmdb.raw(
            "/movie/popular",
            mapOf("page" to 2),
        ),
    )
}
