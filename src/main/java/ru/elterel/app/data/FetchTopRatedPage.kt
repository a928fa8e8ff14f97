/*
 * Fetches page 1 of /movie/top_rated, decoded into a Page.
 */
package ru.elterel.app.data

suspend fun Tmdb.fetchTopRatedPage(): Page =
    json.decodeFromString(Page.serializer(), raw("/movie/top_rated", mapOf("page" to 1)))
