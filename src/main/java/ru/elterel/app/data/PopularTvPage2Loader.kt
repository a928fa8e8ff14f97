/*
 * Like the TV page 1 loader, but requests page 2 instead.
 */
package ru.elterel.app.data

class PopularTvPage2Loader(private val tmdb: Tmdb) {
    suspend fun load(): Page = tmdb.json.decodeFromString<Page>(
        tmdb.raw(
            "/tv/popular",
            mapOf("page" to 2),
        ),
    )
}
