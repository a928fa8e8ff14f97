/*
 * Renders a search page as one lazy list: a title, a search field, then a body that depends on the
 * submitted query. Typed text and the submitted query are held in separate saveable states, and a
 * fetch of search results plus a genre map starts only for a non-blank submitted query. The fetch
 * state picks the body: a spinner while loading, an error item, a no-results message, or a grid of
 * result items laid out in the column count that WithColumns supplies. The open callback is handed
 * to each result item.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.elterel.app.data.Tmdb

@Composable
fun SearchScreen(tmdb: Tmdb, initial: String, open: (String, Int) -> Unit) {
    // Text being edited in the field; it starts from initial and rememberSaveable keeps it across
    // recreation.
    val textState = rememberSaveable { mutableStateOf(initial) }
    // The query that is actually searched; data is built from this value only, so typing into
    // textState alone starts no request.
    val submittedState = rememberSaveable { mutableStateOf(initial) }
    val submitted by submittedState
    val focus = remember { FocusRequester() }
    // A blank submitted query gives null, so no request runs and nothing shows below the field;
    // otherwise the two calls run one after the other and their results are paired.
    val data = if (submitted.isBlank()) null else rememberLoad(submitted) {
        tmdb.search(submitted) to tmdb.genreMap()
    }
    val isTv = LocalIsTv.current
    val focusManager = LocalFocusManager.current
    // Focus the field once on open when there is no query, except on TV
    LaunchedEffect(Unit) {
        // runCatching absorbs the exception requestFocus throws when the requester is not yet
        // attached to a field.
        if (initial.isBlank() && !isTv) runCatching { focus.requestFocus() }
    }
    WithColumns { cols ->
        val pad = pagePadding()
        LazyColumn(contentPadding = pad) {
            // Fixed keys give the header and field stable identities while the body items below
            // them change.
            item(key = "h") { H1("Поиск") }
            item(key = "f") { SearchFieldItem(submittedState, textState, focus, isTv, focusManager)(this) }
            when (val r = data) {
                null -> Unit
                is Load.Loading -> item {
                    Box(
                        Modifier.fillMaxWidth().padding(vertical = 24.dp),
                        contentAlignment = Alignment.Center
                    ) { CircularProgressIndicator() }
                }
                is Load.Err -> item { SearchErrorItem(r)(this) }
                is Load.Ok -> {
                    val (items, genres) = r.value
                    // An Ok result with an empty list shows a message instead of an empty grid.
                    if (items.isEmpty()) {
                        item {
                            Box(
                                Modifier.fillMaxWidth().padding(vertical = 24.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("Ничего не найдено", color = Z.muted)
                            }
                        }
                    } else {
                        // The key joins media type and id, so two results sharing id 603 but with
                        // different media types get distinct keys.
                        gridItems(items, cols, key = { it.mediaType + it.id }) { item ->
                            SearchResultItem(tmdb, genres, open)(item)
                        }
                    }
                }
            }
        }
    }
}
