/*
 * Lays out one detail entry of a lazy list: poster, info block, watch and save buttons, and
 * overview text. On TV or screens wider than 600dp the poster sits beside a column holding the
 * rest; otherwise everything is stacked and centered. Two remembered callbacks, watch and toggle,
 * are built first and handed to the buttons in either layout.
 */
package ru.elterel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elterel.app.data.Detail
import ru.elterel.app.data.SavedItem
import ru.elterel.app.data.SavedStore
import ru.elterel.app.data.Tmdb
import ru.elterel.app.player.PlayerActivity

@Composable
internal fun LazyItemScope.DetailScreenItem(
    tv: Boolean,
    context: Context,
    playerUrl: String?,
    detail: Detail,
    scope: CoroutineScope,
    listState: LazyListState,
    saved: SavedStore,
    type: String,
    isSaved: Boolean,
    tmdb: Tmdb,
    watchFocus: FocusRequester,
) {
    // Remembered on these keys, so the lambda is rebuilt only when one of them changes. On TV it
    // force-unwraps playerUrl, so watch must only run there when a URL exists.
    val watch: () -> Unit = remember(tv, context, playerUrl, detail, scope, listState) {
        {
            if (tv) {
                context.startActivity(
                    PlayerActivity.intent(context, playerUrl!!, detail.displayTitle),
                )
            } else {
                // Scrolling suspends, so it runs in a coroutine in the caller's scope rather than
                // inside the click handler itself.
                scope.launch { scrollToWatch(listState) }
            }
        }
    }

    // Builds the saved entry from the current detail on each click. The year is the first four
    // characters of the date: "2021-05-14" gives "2021", and a null date gives an empty string.
    val toggle: () -> Unit = remember(saved, type, detail) {
        {
            saved.toggle(
                SavedItem(
                    type = type,
                    id = detail.id,
                    title = detail.displayTitle,
                    poster = detail.posterPath,
                    rating = detail.voteAverage,
                    year = detail.date?.take(4).orEmpty(),
                ),
            )
        }
    }

    // Label follows isSaved, so the button reads differently once toggle has changed the saved
    // state and the caller passes the new value.
    val savedLabel = if (isSaved) "В избранном" else "В избранное"
    // Side-by-side layout on TV or on screens wider than 600dp
    val isWide = tv || LocalContext.current.resources.configuration.screenWidthDp > 600
    if (isWide) {
        // The poster has a fixed width, 240dp on TV and 220dp otherwise. The column's weight of 1f
        // lets it take all remaining width.
        Row(Modifier, Arrangement.Start, Alignment.Top) {
            DetailPosterContent(
                Modifier.width(if (tv) 240.dp else 220.dp),
                tmdb,
                detail,
            )
            Column(
                Modifier
                    .padding(start = 28.dp)
                    .weight(1f),
                Arrangement.Top,
                Alignment.Start,
            ) {
                DetailInfo(detail, type)
                DetailButtonsContent(playerUrl, watchFocus, watch, savedLabel, isSaved, toggle)
                Overview(detail)
            }
        }
    } else {
        Column(Modifier, Arrangement.Top, Alignment.CenterHorizontally) {
            // In the stacked layout the poster takes 58% of the width and is centered by the
            // column's alignment.
            DetailPosterContent(Modifier.fillMaxWidth(0.58f), tmdb, detail)
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 18.dp),
                Arrangement.Top,
                Alignment.Start,
            ) {
                DetailInfo(detail, type, centered = true)
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 18.dp, bottom = 16.dp),
                Arrangement.spacedBy(10.dp),
                Alignment.Top,
            ) {
                // The watch button appears only with a player URL. Without one, the save button's
                // weight lets it fill the row alone.
                if (playerUrl != null) {
                    ZButton(
                        "Смотреть",
                        Modifier.weight(1f),
                        true,
                        false,
                        Icons.play,
                        onClick = watch,
                    )
                }
                // With both buttons present, each weight of 1f gives them equal halves of the row
                // minus the 10dp gap.
                ZButton(
                    savedLabel,
                    Modifier.weight(1f),
                    false,
                    isSaved,
                    Icons.saved,
                    onClick = toggle,
                )
            }
            Overview(detail)
        }
    }
}
