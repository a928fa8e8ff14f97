/*
 * Wraps a remote movie and TV HTTP API. Every request goes through raw, which builds the URL from
 * RemoteConfig's base, key and language and returns the body text, and callers decode that text
 * with the shared lenient Json. Results are then screened by isBlocked, allowed or visible, which
 * apply the config's block lists, per-type excluded genre ids and a Cyrillic-title rule. home
 * starts its requests in parallel, and listPage picks either a fixed list endpoint or the discover
 * endpoint. Genre lists and collection ids are kept in the instance after their first successful
 * fetch.
 */
package ru.elterel.app.data

import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class Tmdb(private val http: OkHttpClient, val cfg: RemoteConfig) {

    /**
     * ignoreUnknownKeys lets responses carry fields the models lack, and coerceInputValues maps
     * nulls or unknown enum values to a property's default where the model declares one.
     */
    val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    /**
     * Null means not loaded yet. A failed fetch never assigns it, so the next call tries again.
     */
    private var collectionIds: List<Int>? = null
    private val genreMutex = Mutex()
    /**
     * Keyed by the type path segment such as "movie" or "tv", and only touched while genreMutex is
     * held.
     */
    private val genreCache = mutableMapOf<String, List<Genre>>()

    /**
     * Runs on the IO dispatcher because execute blocks the thread. A param whose value is null or
     * whose string form is empty is skipped, so callers can pass "" for no filter. A non-2xx
     * response throws IllegalStateException with the status code.
     */
    internal suspend fun raw(path: String, params: Map<String, Any?>): String =
        withContext(Dispatchers.IO) {
            val url = (cfg.apiBase + path).toHttpUrl().newBuilder().apply {
                if (!cfg.apiKey.isNullOrBlank()) addQueryParameter("api_key", cfg.apiKey)
                addQueryParameter("language", cfg.language)
                params.forEach { (k, v) ->
                    if (v != null && v.toString().isNotEmpty()) addQueryParameter(k, v.toString())
                }
            }.build()
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) error("API ${resp.code}")
                resp.body!!.string()
            }
        }

    private suspend inline fun <reified T> get(path: String, params: Map<String, Any?> = emptyMap()): T =
        json.decodeFromString(raw(path, params))

    /**
     * Holding the mutex across the fetch means a second concurrent caller for the same type waits
     * and then hits the cache instead of fetching again. A failed fetch throws and caches nothing.
     */
    suspend fun genres(type: String): List<Genre> = genreMutex.withLock {
        genreCache[type]?.let { return@withLock it }
        json.decodeFromString<GenreList>(raw("/genre/$type/list", emptyMap()))
            .genres.also { genreCache[type] = it }
    }

    /**
     * associate keeps the last pair per id, so a tv genre overrides a movie genre with the same
     * id.
     */
    suspend fun genreMap(): Map<Int, String> =
        (genres("movie") + genres("tv")).associate { it.id to it.name }

    /**
     * The order of checks means an id or country match wins before the title rule runs. For
     * example, "Брат" passes, "1917" passes as digits only, and "Matrix" is blocked. An empty
     * title matches neither regex, so it is blocked.
     */
    fun isBlocked(item: MediaItem): Boolean {
        if (item.id.toString() in cfg.blockedIds) return true
        // Countries are uppercased before lookup, so blockedCountries must hold uppercase codes.
        if (item.originCountry.any { it.uppercase() in cfg.blockedCountries }) return true
        // Titles without Cyrillic letters that are not just digits/punctuation are hidden
        val t = item.displayTitle
        return !CYRILLIC.containsMatchIn(t) && !DIGITS_ONLY.matches(t)
    }

    /**
     * Any type other than "tv" is checked against the movie exclusions. An item with no genre ids
     * is rejected outright.
     */
    fun allowed(item: MediaItem, type: String): Boolean {
        if (item.posterPath == null || isBlocked(item)) return false
        if (item.genreIds.isEmpty()) return false
        val excluded = if (type == "tv") TV_EXCLUDED else MOVIE_EXCLUDED
        return item.genreIds.none { it in excluded }
    }

    /**
     * Looser than allowed: it has no genre check, and it drops person hits from multi search.
     */
    fun visible(item: MediaItem): Boolean =
        item.posterPath != null && item.mediaType != "person" && !isBlocked(item)

    fun img(path: String?, size: String): String? =
        path?.let { "${cfg.imgBase}/$size$it" }

    data class Section(val title: String, val route: String, val type: String, val items: List<MediaItem>)

    /**
     * All eight requests start at once. If any fails, coroutineScope cancels the rest and home
     * throws. warmup only fills the genre cache; its map is not used here.
     */
    suspend fun home(limit: Int): List<Section> = coroutineScope {
        val pm1 = async { raw("/movie/popular", mapOf("page" to 1)) }
        val pm2 = async { raw("/movie/popular", mapOf("page" to 2)) }
        val pt1 = async { raw("/tv/popular", mapOf("page" to 1)) }
        val pt2 = async { raw("/tv/popular", mapOf("page" to 2)) }
        val ptr = async { raw("/discover/tv", mapOf(
            "with_origin_country" to "RU",
            "without_genres" to TV_EXCLUDED.joinToString(","),
            "with_status" to "0", "vote_count.gte" to 10, "sort_by" to "popularity.desc")) }
        val pmr = async { raw("/discover/movie", mapOf(
            "with_origin_country" to "RU",
            "without_genres" to MOVIE_EXCLUDED.joinToString(","),
            "vote_count.gte" to 10, "sort_by" to "popularity.desc")) }
        val topRated = async { raw("/movie/top_rated", mapOf("page" to 1)) }
        val warmup = async { genreMap() }

        warmup.await()
        listOf(
            Section("Популярные фильмы", "list/movie", "movie",
                allowedMovies(json.decodeFromString<Page>(pm1.await()).results +
                    json.decodeFromString<Page>(pm2.await()).results, limit)),
            Section("Популярные сериалы", "list/tv", "tv",
                allowedTv(json.decodeFromString<Page>(pt1.await()).results +
                    json.decodeFromString<Page>(pt2.await()).results, limit)),
            Section("Русские сериалы", "list/tv?country=RU", "tv",
                allowedTv(json.decodeFromString<Page>(ptr.await()).results, limit)),
            Section("Русские фильмы", "list/movie?country=RU", "movie",
                allowedMovies(json.decodeFromString<Page>(pmr.await()).results, limit)),
            Section("Лучшие по оценкам", "list/movie?sort=rated", "movie",
                allowedMovies(json.decodeFromString<Page>(topRated.await()).results, limit)),
        )
    }

    /**
     * Dedup runs before filtering, so a title on both pages counts once, and take runs last. For
     * example, 40 items with 5 repeats and 10 rejections, at limit 20, yield 20 items.
     */
    private fun allowedMovies(all: List<MediaItem>, limit: Int) =
        all.distinctBy { it.id }.filter { allowed(it, "movie") }.take(limit)

    private fun allowedTv(all: List<MediaItem>, limit: Int) =
        all.distinctBy { it.id }.filter { allowed(it, "tv") }.take(limit)

    data class ListQuery(
        val type: String,
        val sort: String = "popular",
        val genre: String = "",
        val country: String = "",
        val year: String = "",
    ) {
        // sort does not count as a filter.
        val hasFilters get() = genre.isNotEmpty() || country.isNotEmpty() || year.isNotEmpty()
    }

    /**
     * Without filters, "popular" and "rated" use fixed endpoints and movie "new" uses now_playing.
     * Tv "new", unknown sorts and any filtered query go to discover, where an unknown sort sets no
     * sort_by.
     */
    suspend fun listPage(q: ListQuery, page: Int): Page {
        val t = q.type
        val p = mutableMapOf<String, Any?>("page" to page)
        if (!q.hasFilters) {
            when {
                q.sort == "popular" -> return json.decodeFromString(raw("/$t/popular", p))
                q.sort == "rated" -> return json.decodeFromString(raw("/$t/top_rated", p))
                t == "movie" && q.sort == "new" -> return json.decodeFromString(raw("/movie/now_playing", p))
            }
        }
        val today = LocalDate.now().toString()
        when (q.sort) {
            "popular" -> p["sort_by"] = "popularity.desc"
            "new" -> if (t == "movie") { p["sort_by"] = "primary_release_date.desc"; p["primary_release_date.lte"] = today }
                     else { p["sort_by"] = "first_air_date.desc"; p["first_air_date.lte"] = today }
            "rated" -> { p["sort_by"] = "vote_average.desc"; p["vote_count.gte"] = if (t == "tv") 150 else 200 }
        }
        var excluded = if (t == "tv") TV_EXCLUDED else MOVIE_EXCLUDED
        // The chosen genre is removed from the exclusions so without_genres cannot cancel it. For
        // example, tv with genre "99" leaves 10763,10767,10764.
        if (q.genre.isNotEmpty()) { p["with_genres"] = q.genre; excluded = excluded.filter { it.toString() != q.genre } }
        // For RU, a fixed without_genres string replaces the excluded list. The vote floor of 10
        // overwrites the 150 or 200 set for "rated". For example, movie RU with genre "16" sends
        // without_genres=99.
        if (q.country == "RU") {
            p["without_genres"] = if (t == "tv") {
                when (q.genre) {
                    "16" -> "10762,10763,10764,10767,99"
                    "99" -> "16,10762,10763,10764,10767"
                    else -> "16,10762,10763,10764,10767,99"
                }
            } else {
                when (q.genre) {
                    "16" -> "99"
                    "99" -> "16"
                    else -> "16,99"
                }
            }
            if (t == "tv") p["with_status"] = "0"
            p["vote_count.gte"] = 10
        } else if (excluded.isNotEmpty()) p["without_genres"] = excluded.joinToString(",")
        if (q.country.isNotEmpty()) p["with_origin_country"] = q.country
        // The year key depends on type, and any type other than "movie" uses the tv key.
        if (q.year.isNotEmpty()) p[if (t == "movie") "primary_release_year" else "first_air_date_year"] = q.year
        return json.decodeFromString(raw("/discover/$t", p))
    }

    /**
     * The genre rule applies only when no genre was picked. Otherwise an explicitly chosen
     * excluded genre would be filtered back out.
     */
    fun filterList(q: ListQuery, items: List<MediaItem>): List<MediaItem> = items
        .filter { it.posterPath != null && !isBlocked(it) }
        .let { if (q.genre.isEmpty()) it.filter { m -> allowed(m, q.type) } else it }

    /**
     * Fetched from a fixed address rather than cfg.apiBase, with no api key or language added.
     */
    suspend fun collectionIds(): List<Int> {
        collectionIds?.let { return it }
        val list = withContext(Dispatchers.IO) {
            http.newCall(Request.Builder().url("https://app.streamhub.example/collections.json").build())
                .execute().use { resp ->
                    if (!resp.isSuccessful) error("collections.json ${resp.code}")
                    json.decodeFromString<List<Int>>(resp.body!!.string())
                }
        }
        return list.also { collectionIds = it }
    }

    suspend fun collection(id: Int): Collection =
        json.decodeFromString(raw("/collection/$id", emptyMap()))

    /**
     * Requests run in parallel and the results keep the order of ids. One failure cancels the
     * others and throws.
     */
    suspend fun collections(ids: List<Int>): List<Collection> = coroutineScope {
        ids.map { async { collection(it) } }.awaitAll()
    }

    /**
     * Only the first result page is read.
     */
    suspend fun search(text: String): List<MediaItem> =
        json.decodeFromString<Page>(raw("/search/multi", mapOf("query" to text, "page" to 1)))
            .results.filter { visible(it) }

    /**
     * append_to_response pulls credits, videos, recommendations and external ids into the same
     * response.
     */
    suspend fun detail(type: String, id: Int): Detail =
        json.decodeFromString(raw("/$type/$id", mapOf(
            "append_to_response" to "credits,videos,recommendations,external_ids")))

    companion object {
        val TV_EXCLUDED = listOf(10763, 10767, 10764, 99)
        val MOVIE_EXCLUDED = listOf(99)
        private val CYRILLIC = Regex("[а-яА-ЯёЁ]")
        // The + means an empty string never matches.
        private val DIGITS_ONLY = Regex("^[\\d\\s\\-.,:!?'\"()]+$")

        // Pairs of uppercase country code and Russian display name, in a fixed order.
        val COUNTRIES = listOf(
            "RU" to "Россия", "US" to "США", "GB" to "Великобритания", "FR" to "Франция",
            "DE" to "Германия", "IT" to "Италия", "ES" to "Испания", "JP" to "Япония",
            "KR" to "Южная Корея", "CN" to "Китай", "IN" to "Индия", "TR" to "Турция",
            "CA" to "Канада", "AU" to "Австралия", "SE" to "Швеция", "DK" to "Дания",
            "NO" to "Норвегия", "PL" to "Польша", "BR" to "Бразилия", "MX" to "Мексика"
        )
    }
}
