/*
 * MainActivity checks whether it runs on a TV, loads the remote config with the shared HTTP
 * client, and once the config arrives shows App with a Tmdb built from it. App owns one nav
 * controller. The top menu row and the screens all push route strings onto its back stack, through
 * nav, open or a menu tap. The NavHost maps each route pattern to a screen and reads typed
 * arguments out of the back stack entry. The current entry is observed so the menu button of the
 * shown screen is highlighted.
 */
package ru.elterel.app

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import okhttp3.OkHttpClient
import ru.elterel.app.data.RemoteConfig
import ru.elterel.app.data.SavedStore
import ru.elterel.app.data.Tmdb
import ru.elterel.app.ui.CollectionScreen
import ru.elterel.app.ui.CollectionsScreen
import ru.elterel.app.ui.DetailScreen
import ru.elterel.app.ui.HomeScreen
import ru.elterel.app.ui.Icons
import ru.elterel.app.ui.ListScreen
import ru.elterel.app.ui.Load
import ru.elterel.app.ui.Loading
import ru.elterel.app.ui.LocalIsTv
import ru.elterel.app.ui.Notice
import ru.elterel.app.ui.SavedScreen
import ru.elterel.app.ui.SearchScreen
import ru.elterel.app.ui.Z
import ru.elterel.app.ui.ZButton
import ru.elterel.app.ui.ZonaTheme
import ru.elterel.app.ui.rememberLoad

/** The app: loads config.js, then shows the menu and the screen of the current route. */
class MainActivity : ComponentActivity() {
    /**
     * Builds the store and the TV flag once per activity creation, then hands them to the
     * composition.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val saved = SavedStore(this)
        // Masking keeps only the device-type bits, so night-mode bits in uiMode do not affect the
        // test. Kotlin's infix and binds tighter than ==, so the mask is applied before the
        // comparison.
        val tv = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK ==
            Configuration.UI_MODE_TYPE_TELEVISION
        setContent {
            // Screens read LocalIsTv to adapt their layout, for example CollectionsScreen's fixed
            // column count on TV.
            CompositionLocalProvider(LocalIsTv provides tv) {
                ZonaTheme {
                    // Each Load state gets its own view: Loading shows a spinner, Err shows the
                    // message, and Ok builds a Tmdb. That Tmdb is remembered against the config
                    // value, so recompositions reuse the same instance until the config changes.
                    when (val cfg = rememberLoad(Unit) { RemoteConfig.load(this, http) }) {
                        is Load.Loading -> Loading()
                        is Load.Err -> Notice(cfg.message, true)
                        is Load.Ok -> App(remember(cfg.value) { Tmdb(http, cfg.value) }, saved)
                    }
                }
            }
        }
    }

    companion object {
        /** The app's one HTTP client; a test or the start command sets its own before the activity starts. */
        var http = OkHttpClient()
    }
}

/** Menu entries: route, label, icon. */
private val MENU = listOf(
    Triple("home", "Главная", Icons.home),
    Triple("list/movie", "Фильмы", Icons.movies),
    Triple("list/tv", "Сериалы", Icons.series),
    Triple("collections", "Коллекции", Icons.collections),
    Triple("search", "Поиск", Icons.search),
    Triple("saved", "Сохранённое", Icons.saved),
)

/**
 * Hosts the menu and the navigation graph, and holds no state of its own beyond the nav
 * controller.
 */
@Composable
private fun App(tmdb: Tmdb, saved: SavedStore) {
    val navController = rememberNavController()
    // Pushes any route string as given, so callers must build routes that match a pattern in the
    // NavHost below.
    val nav: (String) -> Unit = { navController.navigate(it) }
    // Builds "detail/movie/603" from ("movie", 603), which the detail/{type}/{id} pattern then
    // matches.
    val open: (String, Int) -> Unit = { type, id -> navController.navigate("detail/$type/$id") }
    // For a detail entry the result is, for example, "detail/movie/{id}", which matches no menu
    // route, so no button is selected.
    val entry by navController.currentBackStackEntryAsState()
    // The list routes differ by their type only, e.g. "list/tv".
    val current = entry?.destination?.route?.substringBefore('?')
        ?.replace("{type}", entry?.arguments?.getString("type").orEmpty())
    Column(Modifier.fillMaxSize().background(Z.bg)) {
        // The row scrolls sideways so all six entries stay reachable on narrow screens.
        Row(
            Modifier.fillMaxWidth().background(Z.header).horizontalScroll(rememberScrollState()).padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            MENU.forEach { (route, label, icon) ->
                ZButton(label, icon = icon, selected = route == current) {
                    // There is no popUpTo, so menu taps keep adding entries to the back stack.
                    // Single-top only stops the screen already on top from being pushed a second
                    // time.
                    navController.navigate(route) { launchSingleTop = true }
                }
            }
        }
        // The weight gives the NavHost all the height left below the menu row.
        NavHost(navController, startDestination = "home", modifier = Modifier.weight(1f)) {
            composable("home") { HomeScreen(tmdb, nav, open) }
            // The query arguments are optional, so the menu route "list/movie" matches with sort
            // "popular" and country "".
            composable(
                "list/{type}?sort={sort}&country={country}",
                listOf(navArgument("sort") { defaultValue = "popular" }, navArgument("country") { defaultValue = "" }),
            ) {
                // The arguments are present whenever this pattern matched, and type always comes
                // from the path segment.
                val a = it.arguments!!
                // ListScreen re-keys its paging state on this query, so a different type, sort or
                // country starts a fresh list.
                ListScreen(tmdb, Tmdb.ListQuery(a.getString("type")!!, a.getString("sort")!!, country = a.getString("country")!!), nav, open)
            }
            composable("collections") { CollectionsScreen(tmdb, nav) }
            // IntType makes getInt below read the id as a number rather than a string.
            composable("collection/{id}", listOf(navArgument("id") { type = NavType.IntType })) {
                CollectionScreen(tmdb, it.arguments!!.getInt("id"), open)
            }
            // The search screen always opens with an empty query.
            composable("search") { SearchScreen(tmdb, "", open) }
            composable("saved") { SavedScreen(tmdb, saved, open) }
            composable("detail/{type}/{id}", listOf(navArgument("id") { type = NavType.IntType })) {
                // type stays a string ("movie" or "tv", as open passes it), and id is read as an
                // Int.
                DetailScreen(tmdb, saved, it.arguments!!.getString("type")!!, it.arguments!!.getInt("id"), open, nav)
            }
        }
    }
}
