/*
 * Tests Tmdb as stubTmdb builds it, with the client and config the app uses, against the stub
 * server. The tests check block rules, genre rules, how list queries map to endpoints and discover
 * parameters, and caching of genres and collection ids. They also cover the home rows, the loader
 * classes, search and detail. stub.requests records each request, so tests assert on paths, counts
 * and query parameters.
 */
package ru.elterel.app.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elterel.app.MainActivity
import ru.elterel.app.stubTmdb
import ru.elterel.app.stub.StubRule

@RunWith(RobolectricTestRunner::class)
class TmdbTest {
    @get:Rule val stub = StubRule()

    /**
     * The lazy property delays the config load until the test body first uses it, after the stub
     * rule has started its server.
     */
    private val tmdb by lazy { stubTmdb() }

    /**
     * By default an item has a poster, country US and id 1, so each test changes only the field it
     * checks.
     */
    private fun item(title: String?, vararg genres: Int, poster: String? = "/p.png", country: String = "US", id: Int = 1) =
        MediaItem(id = id, title = title, posterPath = poster, genreIds = genres.toList(), originCountry = listOf(country))

    /** The query of the last API request to the path. */
    private fun last(path: String) = stub.requests.last { it.encodedPath == "/3$path" }
        .let { u -> u.queryParameterNames.associateWith { u.queryParameter(it) } }

    /**
     * Items are blocked by id 1011, by origin country matched without regard to case, by a
     * Latin-only title and by an empty title. A digits-only title and a Cyrillic name are not
     * blocked.
     */
    @Test fun blockListsAndTitleRule() {
        assertTrue(tmdb.isBlocked(item("Запретная зона", id = 1011)))
        assertTrue(tmdb.isBlocked(item("Айсберг", country = "aq")))
        assertTrue(tmdb.isBlocked(item("Midnight Run")))
        assertTrue(tmdb.isBlocked(item("")))
        assertFalse(tmdb.isBlocked(item("1944")))
        assertFalse(tmdb.isBlocked(MediaItem(name = "Сёстры")))
    }

    @Test fun allowedGenreRules() {
        // A missing poster or an empty genre list rejects an item before any genre check.
        assertFalse(tmdb.allowed(item("Дача", 35, poster = null), "tv"))
        assertFalse(tmdb.allowed(item("Дача"), "tv"))
        // The same genre can be allowed for one media type and rejected for the other, so allowed
        // needs the type.
        assertFalse(tmdb.allowed(item("Разговор", 10767), "tv"))
        assertTrue(tmdb.allowed(item("Разговор", 10767), "movie"))
        assertFalse(tmdb.allowed(item("Океан", 99), "movie"))
        assertTrue(tmdb.allowed(item("Мульт", 16), "tv"))
    }

    /**
     * The default list maps to popular, with the page passed through. rated maps to top_rated, and
     * new maps to now_playing for movies. For TV, new goes to discover, sorted by first air date
     * and capped at today.
     */
    @Test fun listPageEndpoints() = runBlocking {
        tmdb.listPage(Tmdb.ListQuery("movie"), 2)
        assertEquals("2", last("/movie/popular")["page"])
        assertTrue(tmdb.listPage(Tmdb.ListQuery("tv", "rated"), 1).results.isNotEmpty())
        assertEquals("/3/tv/top_rated", stub.requests.last().encodedPath)
        tmdb.listPage(Tmdb.ListQuery("movie", "new"), 1)
        assertEquals("/3/movie/now_playing", stub.requests.last().encodedPath)
        val tvNew = tmdb.listPage(Tmdb.ListQuery("tv", "new"), 1).results
        val q = last("/discover/tv")
        assertEquals("first_air_date.desc", q["sort_by"])
        assertEquals(java.time.LocalDate.now().toString(), q["first_air_date.lte"])
        assertEquals("Город", tvNew.first().displayTitle)
    }

    @Test fun listPageDiscoverParameters() = runBlocking {
        // The listed keys must match exactly, minus api_key and language, so an extra or missing
        // parameter fails the test.
        val ru = tmdb.listPage(Tmdb.ListQuery("movie", genre = "16", country = "RU"), 1).results
        assertEquals(mapOf("page" to "1", "sort_by" to "popularity.desc", "with_genres" to "16", "without_genres" to "99",
            "vote_count.gte" to "10", "with_origin_country" to "RU"), last("/discover/movie") - "api_key" - "language")
        assertEquals(listOf("Лесные друзья"), ru.map { it.displayTitle })
        tmdb.listPage(Tmdb.ListQuery("tv", country = "RU"), 1)
        // Without a genre, the TV discover query excludes six genres. With genre 99 it excludes a
        // different three, so the chosen genre is not excluded.
        assertEquals("16,10762,10763,10764,10767,99", last("/discover/tv")["without_genres"])
        assertEquals("0", last("/discover/tv")["with_status"])
        tmdb.listPage(Tmdb.ListQuery("tv", genre = "99"), 1)
        assertEquals("10763,10767,10764", last("/discover/tv")["without_genres"])
        // Asking for rated with a year switches to discover with a year filter, rating sort and a
        // higher vote floor than the default 10. The floor is 200 for movies and 150 for TV.
        val y = tmdb.listPage(Tmdb.ListQuery("movie", "rated", year = "2021"), 1).results
        assertEquals("2021", last("/discover/movie")["primary_release_year"])
        assertEquals("vote_average.desc", last("/discover/movie")["sort_by"])
        assertEquals("200", last("/discover/movie")["vote_count.gte"])
        assertTrue(y.isNotEmpty() && y.all { it.date!!.startsWith("2021") })
        tmdb.listPage(Tmdb.ListQuery("tv", "rated", year = "2021"), 1)
        assertEquals("2021", last("/discover/tv")["first_air_date_year"])
        assertEquals("150", last("/discover/tv")["vote_count.gte"])
        tmdb.listPage(Tmdb.ListQuery("movie", "new", year = "2021"), 1)
        assertEquals("primary_release_date.desc", last("/discover/movie")["sort_by"])
    }

    @Test fun filterListWithAndWithoutGenre() {
        val items = listOf(item("Океан", 99), item("Без постера", 18, poster = null), item("Запрет", 18, id = 1011), item("Драма", 18))
        // Without a genre, the filter drops the genre-99 item, the posterless item and blocked id
        // 1011. Asking for genre 99 keeps that item. Input order is kept.
        assertEquals(listOf("Драма"), tmdb.filterList(Tmdb.ListQuery("movie"), items).map { it.displayTitle })
        assertEquals(listOf("Океан", "Драма"), tmdb.filterList(Tmdb.ListQuery("movie", genre = "99"), items).map { it.displayTitle })
    }

    /**
     * Two movie calls and genreMap together make one request per type. genreMap merges the movie
     * and TV lists into one map from id to name.
     */
    @Test fun genresAreCachedPerType() = runBlocking {
        tmdb.genres("movie")
        tmdb.genres("movie")
        val map = tmdb.genreMap()
        assertEquals(1, stub.requests.count { it.encodedPath == "/3/genre/movie/list" })
        assertEquals(1, stub.requests.count { it.encodedPath == "/3/genre/tv/list" })
        assertEquals("НФ и Фэнтези", map[10765])
    }

    /**
     * A failed fetch is not cached. The next call fetches again, and after a success the list is
     * cached, so /collections.json is requested twice in all.
     */
    @Test fun collectionIdsRetriedAfterFailure() = runBlocking {
        stub.fail = { it.encodedPath == "/collections.json" }
        assertTrue(runCatching { tmdb.collectionIds() }.isFailure)
        stub.fail = { false }
        assertEquals(listOf(5001, 5002, 5003, 5004), tmdb.collectionIds())
        tmdb.collectionIds()
        assertEquals(2, stub.requests.count { it.encodedPath == "/collections.json" })
    }

    /**
     * home takes the row size, 12 on a phone or 14 on TV. It builds five rows in a fixed order,
     * each with its route.
     */
    @Test fun homeRows() = runBlocking {
        val rows = tmdb.home(12)
        assertEquals(listOf("list/movie", "list/tv", "list/tv?country=RU", "list/movie?country=RU", "list/movie?sort=rated"), rows.map { it.route })
        assertEquals(12, rows[0].items.size)
        assertEquals(14, tmdb.home(14)[0].items.size)
        val ids = rows.flatMap { r -> r.items.map { it.id } }
        // Latin-only, posterless, documentary, blocked id and country, no genres; talk show, reality, news
        assertTrue(ids.none { it in listOf(1003, 1005, 1007, 1011, 1013, 1017, 2003, 2005, 2006, 2007, 2008, 2009, 2017, 2018) })
        // The country=RU TV row also drops a title the test calls ended and one with too few
        // votes.
        assertTrue(rows[2].items.none { it.id == 2011 || it.id == 2016 }) // ended; too few votes
        // Page 2 repeats page 1, as when the ranking shifts between the two requests.
        val shifted = MainActivity.http.newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(chain.request().url.newBuilder().setQueryParameter("page", "1").build()).build())
        }.build()
        // The shifted client rewrites each page parameter to 1, so page 2 repeats page 1. Every
        // row must still list each id only once.
        assertTrue(Tmdb(shifted, tmdb.cfg).home(14).all { r -> r.items.distinctBy { it.id } == r.items })
    }

    @Test fun loadersAndFetches() = runBlocking {
        // CollectionLoader gives null for an unknown id. CollectionsLoader keeps the given order
        // and skips ids that do not load.
        assertEquals("Звёздный путь", CollectionLoader(tmdb, 5001).load()!!.cleanName)
        assertNull(CollectionLoader(tmdb, 999).load())
        assertEquals(listOf(5002, 5001), CollectionsLoader(listOf(5002, 999, 5001), tmdb).load().map { it.id })
        assertTrue(GenresLoader(tmdb).load().any { it.id == 10765 })
        assertEquals(1001, PopularMoviesPage1Loader(tmdb).load().results.first().id)
        assertEquals(listOf(1, 2, 1, 2), listOf(PopularMoviesPage1Loader(tmdb).load(), PopularMoviesPage2Loader(tmdb).load(),
            PopularTvPage1Loader(tmdb).load(), PopularTvPage2Loader(tmdb).load()).map { it.page })
        assertEquals(1021, PopularMoviesPage2Loader(tmdb).load().results.first().id)
        assertEquals(2021, PopularTvPage2Loader(tmdb).load().results.first().id)
        val ru = RuMoviesLoader(tmdb).load().results
        // Each RU movie has RU among its origin countries, and ids 1009 and 1019 are filtered out.
        assertTrue(ru.all { "RU" in it.originCountry } && ru.none { it.id == 1009 || it.id == 1019 })
        assertTrue(tmdb.fetchRuTvPage().results.none { it.id == 2010 || it.id == 2011 })
        val top = tmdb.fetchTopRatedPage().results.map { it.voteAverage }
        // Top-rated results come back sorted by vote average, highest first.
        assertEquals(top.sortedDescending(), top)
    }

    @Test fun searchAndDetail() = runBlocking {
        assertTrue(tmdb.search("Анна").isEmpty())
        // A search can return movies and TV together, in the order shown. type(null) reads each
        // result's own media type.
        assertEquals(listOf("tv" to 2001, "movie" to 1018, "tv" to 2022), tmdb.search("тайн").map { it.type(null) to it.id })
        val film = tmdb.detail("movie", 1002)
        assertEquals(listOf("tt9000102", "Star Path: Origins", "5001"), listOf(film.imdb, film.originalDisplay, film.belongsToCollection!!.id.toString()))
        assertEquals(19, film.credits!!.cast.size)
        val show = tmdb.detail("tv", 2001)
        assertEquals(listOf(52), show.episodeRunTime)
        assertNull(show.imdb)
        // A failed detail call throws IllegalStateException with the status in its message, as
        // "API 404".
        assertEquals("API 404", assertThrows(IllegalStateException::class.java) { runBlocking { tmdb.detail("movie", 999) } }.message)
    }
}
