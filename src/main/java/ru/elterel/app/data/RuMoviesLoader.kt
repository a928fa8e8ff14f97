/*
 * Runs one discover query and decodes the raw reply into a Page.
 */
package ru.elterel.app.data

/** Russian films, most popular first. */
class RuMoviesLoader(private val tmdb: Tmdb) {
    /**
     * Drops genre ids 16 and 99 and anything under 10 votes.
     */
    suspend fun load(): Page = tmdb.json.decodeFromString<Page>(
        tmdb.raw(
            "/discover/movie",
            mapOf(
                "with_origin_country" to "RU",
                "sort_by" to "popularity.desc",
                "without_genres" to "16,99",
                "vote_count.gte" to 10,
                "page" to 1,
            ),
        ),
    )
}
