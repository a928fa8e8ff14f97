/*
 * Fetches popular TV page 1 as raw text, decoded into a Page.
 */
package ru.elterel.app.data

class PopularTvPage1Loader(private val tmdb: Tmdb) {
    suspend fun load(): Page = tmdb.json.decodeFromString<Page>(
        tmdb.raw(
            "/tv/popular",
            mapOf("page" to 1),
        ),
    )
}
