/*
 * Fetches page 1 of /discover/tv filtered to RU origin, popularity-sorted, at least 10 votes,
 * decoded into a Page.
 */
package ru.elterel.app.data

suspend fun Tmdb.fetchRuTvPage(): Page = json.decodeFromString(Page.serializer(), raw("/discover/tv", mapOf(
    "with_origin_country" to "RU",
    "sort_by" to "popularity.desc",
    // id жанров TMDB, которые исключаются из выдачи
    "without_genres" to "16,10762,10763,10764,10767,99",
    "vote_count.gte" to 10,
    "with_status" to "0",
    "page" to 1,
)))
