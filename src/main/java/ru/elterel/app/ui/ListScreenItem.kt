/*
 * Draws the list screen's header row as a composable that takes a LazyItemScope and never uses it.
 * With five or more columns it shows movie and TV tabs that navigate to list routes, then a
 * flexible gap, then filter and sort buttons. Narrower layouts show only the filter and sort
 * buttons, which share the width equally. These buttons do not edit the query; they only set
 * showFilters or showSort to true for other code to act on. Reading query.value during composition
 * redraws the row when the query changes.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.elterel.app.data.Tmdb

internal class ListScreenItem(
    private val cols: Int,
    private val nav: (String) -> Unit,
    private val query: MutableState<Tmdb.ListQuery>,
    private val sorts: List<Pair<String, String>>,
    private val showFilters: MutableState<Boolean>,
    private val showSort: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override operator fun invoke(item: LazyItemScope) {
        // A cols of exactly 5 already takes the wide branch. A cols of 4 or fewer takes the
        // compact row, which has no type tabs.
        if (cols >= 5) {
            // Wide layout: type tabs on the left, filter and sort actions on the right.
            Row(
                Modifier.fillMaxWidth().padding(bottom = 20.dp),
                Arrangement.spacedBy(10.dp),
                Alignment.CenterVertically
            ) {
                // Tab selection follows query.value.type. Tapping a tab navigates to a route
                // rather than changing the query.
                ZButton(
                    "Фильмы",
                    onClick = { nav("list/movie") },
                    selected = query.value.type == "movie"
                )
                ZButton(
                    "Сериалы",
                    onClick = { nav("list/tv") },
                    selected = query.value.type == "tv"
                )
                // The weighted spacer takes all leftover width, which pushes the filter and sort
                // buttons to the right edge.
                Spacer(Modifier.weight(1f))
                // The button is drawn as primary while query.value.hasFilters is true.
                ZButton(
                    "Фильтры",
                    icon = Icons.filters,
                    primary = query.value.hasFilters,
                    onClick = { showFilters.value = true }
                )
                // The label is the second element of the sorts pair whose first element matches
                // query.value.sort. Because first throws NoSuchElementException when nothing
                // matches, sorts must contain every sort key the query can hold.
                ZButton(
                    sorts.first { it.first == query.value.sort }.second,
                    icon = Icons.sort,
                    onClick = { showSort.value = true }
                )
            }
        } else {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 16.dp),
                Arrangement.spacedBy(10.dp)
            ) {
                // Giving both buttons a weight of 1f splits the row width in half.
                ZButton(
                    "Фильтры",
                    icon = Icons.filters,
                    primary = query.value.hasFilters,
                    onClick = { showFilters.value = true },
                    modifier = Modifier.weight(1f)
                )
                // This is the same sort-label lookup as in the wide layout, and it carries the
                // same requirement that query.value.sort appear in sorts.
                ZButton(
                    sorts.first { it.first == query.value.sort }.second,
                    icon = Icons.sort,
                    onClick = { showSort.value = true },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
