/*
 * Stand-in for the app's web site and its TMDB-style API, which can't be had here: one JDK HttpServer on
 * 127.0.0.1 (a free port) that computes every answer from stubs/catalog.json:
 *   /config.js         the site's config (APP_CONFIG) naming this server as apiBase and imgBase
 *   /collections.json  the ids of the catalog's collections
 *   /img/{size}/{path} stubs/poster.png, one placeholder for any poster
 *   /3/...             movie|tv popular, top_rated, now_playing; discover/movie|tv; genre/movie|tv/list;
 *                      collection/{id}; search/multi; movie|tv/{id} with append_to_response
 * client() gives an OkHttpClient that sends the app's own two hosts here.
 */
package ru.elterel.app.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient

class StubServer(private val dir: File = File("stubs")) : Closeable {
    private val catalog = Json.parseToJsonElement(File(dir, "catalog.json").readText()).jsonObject
    private val config = catalog.getValue("config").jsonObject
    private val titles = catalog.getValue("titles").jsonArray.map { Title(it.jsonObject) }
    private val collections = catalog.getValue("collections").jsonArray.map { it.jsonObject }
    private val countries = catalog.getValue("countries").jsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String

    init {
        server.createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
        server.executor = Executors.newFixedThreadPool(4)
        server.start()
        url = "http://127.0.0.1:${server.address.port}"
    }

    /** A client for the app: requests to the app's own site hosts go to this server. */
    fun client(): OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val u = chain.request().url
        val to = if (u.host in SITE_HOSTS) u.newBuilder().scheme("http").host("127.0.0.1").port(server.address.port).build() else u
        chain.proceed(chain.request().newBuilder().url(to).build())
    }.build()

    override fun close() {
        server.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }

    /** One catalog entry, with the fields as the API names them. */
    private inner class Title(val o: JsonObject) {
        val type = str("type")!!
        val id = o.getValue("id").jsonPrimitive.int
        val title = str("title")!!
        val date = str("date")
        val genres = ints("genres")
        val countries = o["countries"]!!.jsonArray.map { it.jsonPrimitive.content }
        val votes = num("votes")
        val rating = num("rating")
        val popularity = num("popularity")
        val status = num("status").toInt()
        val hasPoster = o["poster"]?.jsonPrimitive?.content != "false"

        fun str(k: String) = o[k]?.jsonPrimitive?.content
        fun ints(k: String) = o[k]?.jsonArray?.map { it.jsonPrimitive.int }.orEmpty()
        fun num(k: String) = o[k]?.jsonPrimitive?.content?.toDouble() ?: 0.0
        fun pairs(k: String) = o[k]?.jsonArray?.map { p -> p.jsonArray.map { it.jsonPrimitive.content } }.orEmpty()
        val movie get() = type == "movie"

        /** The item as lists, search and recommendations give it. */
        fun item(mediaType: Boolean = false) = buildJsonObject {
            put("id", id)
            put(if (movie) "title" else "name", title)
            put(if (movie) "original_title" else "original_name", str("original") ?: title)
            put("overview", str("overview").orEmpty())
            put("poster_path", if (hasPoster) "/p$id.png" else null)
            put("vote_average", rating)
            put("vote_count", votes.toInt())
            put("popularity", popularity)
            if (date != null) put(if (movie) "release_date" else "first_air_date", date)
            put("genre_ids", JsonArray(genres.map { JsonPrimitive(it) }))
            put("origin_country", JsonArray(countries.map { JsonPrimitive(it) }))
            if (mediaType) put("media_type", type)
        }
    }

    private fun answer(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val path = ex.requestURI.path
        val (code, type, body) = runCatching { reply(path, q) }.getOrElse { error(500, it.toString()) }
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun reply(path: String, q: Map<String, String>): Triple<Int, String, ByteArray> =
        when {
            path == "/config.js" -> Triple(200, "application/javascript", configJs().toByteArray())
            path == "/collections.json" -> json(JsonArray(collections.map { it.getValue("id") }))
            path.startsWith("/img/") -> Triple(200, "image/png", File(dir, "poster.png").readBytes())
            !path.startsWith("/3/") -> error(404, "not found")
            q["api_key"] != config.getValue("apiKey").jsonPrimitive.content -> error(401, "Invalid API key")
            else -> api(path.removePrefix("/3"), q)?.let { json(it) } ?: error(404, "The resource you requested could not be found.")
        }

    private fun json(e: JsonElement) = Triple(200, "application/json", e.toString().toByteArray())

    /**
     * TMDB's error bodies also carry success and status_code, but this one holds status_message
     * alone.
     */
    private fun error(code: Int, message: String) =
        Triple(code, "application/json", buildJsonObject { put("status_message", message) }.toString().toByteArray())

    private fun configJs(): String {
        fun list(k: String) = config.getValue(k).jsonArray.joinToString(", ") { it.toString() }
        return """
            |window.APP_CONFIG = {
            |  apiKey: "${config.getValue("apiKey").jsonPrimitive.content}",
            |  apiBase: "$url/3",
            |  imgBase: "$url/img",
            |  language: "${config.getValue("language").jsonPrimitive.content}",
            |  playerHtml: '<iframe src="$url/player?imdb={imdb_id}&type={type}" allowfullscreen></iframe>',
            |  blockedIds: [${list("blockedIds")}],
            |  blockedCountries: [${list("blockedCountries")}],
            |};
            |""".trimMargin()
    }

    private fun api(path: String, q: Map<String, String>): JsonElement? {
        // tv/now_playing gets an empty page here, since its filter keeps only movies, while TMDB
        // has no such tv list.
        Regex("/(movie|tv)/(popular|top_rated|now_playing)").matchEntire(path)?.let { m ->
            val of = titles.filter { it.type == m.groupValues[1] }
            val today = LocalDate.now().toString()
            return page(q, when (m.groupValues[2]) {
                "popular" -> of.sortedByDescending { it.popularity }
                "top_rated" -> of.filter { it.votes >= TOP_RATED_VOTES }.sortedByDescending { it.rating }
                // no cinema listings here: the films released by today, newest first
                else -> of.filter { it.movie && it.date != null && it.date <= today }.sortedByDescending { it.date }
            })
        }
        Regex("/discover/(movie|tv)").matchEntire(path)?.let { return page(q, discover(it.groupValues[1], q)) }
        Regex("/genre/(movie|tv)/list").matchEntire(path)?.let { m ->
            return buildJsonObject {
                put("genres", JsonArray(catalog.getValue("genres").jsonObject.getValue(m.groupValues[1]).jsonArray.map { g ->
                    buildJsonObject { put("id", g.jsonArray[0]); put("name", g.jsonArray[1]) }
                }))
            }
        }
        Regex("/collection/(\\d+)").matchEntire(path)?.let { m ->
            val c = collections.firstOrNull { it.getValue("id").jsonPrimitive.content == m.groupValues[1] } ?: return null
            return buildJsonObject {
                put("id", c.getValue("id")); put("name", c.getValue("name")); put("overview", c.getValue("overview"))
                put("parts", JsonArray(partsOf(c).map { it.item() }))
            }
        }
        if (path == "/search/multi") {
            val text = q["query"].orEmpty().lowercase()
            val found = titles.filter { text in it.title.lowercase() || text in (it.str("original") ?: "").lowercase() }
                .sortedByDescending { it.popularity }.map { it.item(mediaType = true) }
            val people = titles.flatMap { t -> t.pairs("cast").map { it[0] } + t.pairs("crew").map { it[0] } }.distinct()
                .filter { text in it.lowercase() }
                .map { buildJsonObject { put("id", 9000 + it.hashCode().mod(1000)); put("name", it); put("media_type", "person") } }
            return page(q, found + people)
        }
        Regex("/(movie|tv)/(\\d+)").matchEntire(path)?.let { m ->
            val t = titles.firstOrNull { it.type == m.groupValues[1] && it.id == m.groupValues[2].toInt() } ?: return null
            return detail(t, q["append_to_response"].orEmpty().split(','))
        }
        return null
    }

    private fun partsOf(c: JsonObject) = c.getValue("parts").jsonArray.map { p -> titles.first { it.movie && it.id == p.jsonPrimitive.int } }

    /** TMDB's discover: every given filter must hold; sort_by is field.direction. */
    private fun discover(type: String, q: Map<String, String>): List<Title> {
        // Only the filters below are applied. Other discover parameters TMDB accepts, such as
        // vote_average.gte or with_original_language, are ignored here. Any sort field other than
        // vote_average or a release date falls back to popularity.
        val dateField = if (type == "movie") "primary_release_date" else "first_air_date"
        var list = titles.filter { it.type == type }
        q["with_origin_country"]?.let { c -> list = list.filter { c in it.countries } }
        q["with_genres"]?.let { g ->
            val ids = g.split(',', '|').map { it.toInt() }
            list = list.filter { t -> if ('|' in g) ids.any { it in t.genres } else ids.all { it in t.genres } }
        }
        q["without_genres"]?.let { g -> val ids = g.split(',').map { it.toInt() }; list = list.filter { t -> ids.none { it in t.genres } } }
        q["vote_count.gte"]?.let { v -> list = list.filter { it.votes >= v.toDouble() } }
        q["with_status"]?.let { s -> val ok = s.split(',', '|').map { it.toInt() }; list = list.filter { it.status in ok } }
        q["$dateField.lte"]?.let { d -> list = list.filter { it.date != null && it.date <= d } }
        (q["primary_release_year"] ?: q["first_air_date_year"])?.let { y -> list = list.filter { it.date?.startsWith(y) == true } }
        val sort = q["sort_by"] ?: "popularity.desc"
        val key: (Title) -> Comparable<*>? = when (sort.substringBeforeLast('.')) {
            "vote_average" -> { t -> t.rating }
            "primary_release_date", "first_air_date" -> { t -> t.date }
            else -> { t -> t.popularity }
        }
        val asc = compareBy(key)
        return list.sortedWith(if (sort.endsWith(".asc")) asc else asc.reversed())
    }

    private fun page(q: Map<String, String>, all: List<Any>): JsonObject {
        // The page number is not capped here, unlike TMDB, which rejects pages above 500.
        val page = q["page"]?.toInt() ?: 1
        val items = all.map { if (it is Title) it.item() else it as JsonObject }
        return buildJsonObject {
            put("page", page)
            put("results", JsonArray(items.drop((page - 1) * PAGE).take(PAGE)))
            put("total_pages", maxOf(1, (items.size + PAGE - 1) / PAGE))
            put("total_results", items.size)
        }
    }

    private fun detail(t: Title, append: List<String>) = buildJsonObject {
        // For series this also drops origin_country, which TMDB's tv details include.
        t.item().forEach { (k, v) -> if (k != "genre_ids" && k != "origin_country") put(k, v) }
        val g = catalog.getValue("genres").jsonObject.getValue(t.type).jsonArray.associate { it.jsonArray[0].jsonPrimitive.int to it.jsonArray[1] }
        put("genres", JsonArray(t.genres.map { id -> buildJsonObject { put("id", id); put("name", g[id] ?: JsonNull) } }))
        put("production_countries", JsonArray(t.countries.map { c -> buildJsonObject { put("iso_3166_1", c); put("name", countries[c] ?: JsonNull) } }))
        if (t.movie) {
            put("runtime", t.num("runtime").toInt())
            put("imdb_id", t.str("imdb"))
            val c = collections.firstOrNull { c -> partsOf(c).any { it.id == t.id } }
            put("belongs_to_collection", c?.let { buildJsonObject { put("id", it.getValue("id")); put("name", it.getValue("name")) } } ?: JsonNull)
        } else {
            put("episode_run_time", JsonArray(listOfNotNull(t.str("runtime")?.let { JsonPrimitive(it.toInt()) })))
            put("number_of_seasons", t.num("seasons").toInt())
            put("created_by", JsonArray(t.o["creators"]?.jsonArray.orEmpty().mapIndexed { i, n -> buildJsonObject { put("id", t.id * 10 + i); put("name", n) } }))
        }
        if ("credits" in append) put("credits", buildJsonObject {
            put("cast", JsonArray(t.pairs("cast").map { (n, c) -> buildJsonObject { put("name", n); put("character", c); put("profile_path", "/c${n.hashCode().mod(1000)}.png") } }))
            put("crew", JsonArray(t.pairs("crew").map { (n, j) -> buildJsonObject { put("name", n); put("job", j) } }))
        })
        if ("videos" in append) put("videos", buildJsonObject {
            put("results", JsonArray(t.pairs("videos").map { (site, type, key) -> buildJsonObject { put("site", site); put("type", type); put("key", key) } }))
        })
        if ("recommendations" in append) put("recommendations", page(emptyMap(),
            titles.filter { it.type == t.type && it.id != t.id && it.genres.any { g -> g in t.genres } }.sortedByDescending { it.popularity }))
        if ("external_ids" in append) put("external_ids", buildJsonObject { put("imdb_id", t.str("imdb")) })
    }

    companion object {
        /** The hosts the app's code names for its site (RemoteConfig.SITE) and its collections list. */
        val SITE_HOSTS = setOf("app.streamsite.example", "app.streamhub.example")
        const val PAGE = 20
        /** top_rated leaves out titles with fewer votes than this. */
        const val TOP_RATED_VOTES = 100
    }
}
