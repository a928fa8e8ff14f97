/*
 * Edits a list query's genre, country and year filters on a local copy, so changes reach the
 * caller only through onApply. The content composable gets the state holders, not their values, so
 * it can read and change them; when picking names a filter, a picker writes the chosen key into
 * the copy and clears picking.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.time.LocalDate
import ru.elterel.app.data.Genre
import ru.elterel.app.data.Tmdb

@Composable
fun FiltersDialog(
    genres: List<Genre>, current: Tmdb.ListQuery,
    onApply: (Tmdb.ListQuery) -> Unit, onDismiss: () -> Unit
) {
    // Not keyed on current, so the copy is seeded once and a later current does not reset it.
    val localState = remember { mutableStateOf(current) }
    // Empty means no picker is shown, as does any value other than the three keys.
    val pickingState = remember { mutableStateOf("") } // genre | country | year
    var local by localState
    var picking by pickingState

    // The empty key means no filter and must come first, because label falls back to options[0].
    val genreOptions = listOf("" to "Все жанры") + genres.map { it.id.toString() to it.name }
    val countryOptions = listOf("" to "Все страны") + Tmdb.COUNTRIES
    // Years run newest first, from next year down to 1960; in 2025 that is 2026 to 1960.
    val yearOptions = listOf("" to "Все годы") + (LocalDate.now().year + 1 downTo 1960).map { it.toString() to it.toString() }

    // Label of the option with the given key, or of the first ("all") option when none matches.
    fun label(options: List<Pair<String, String>>, key: String): String =
        options.firstOrNull { it.first == key }?.second ?: options[0].second

    Dialog(onDismissRequest = onDismiss) {
        FiltersDialogContent(genreOptions, countryOptions, yearOptions, localState, pickingState, onApply, current, ::label)
    }

    // Cancelling only clears picking, so local keeps its earlier value.
    when (picking) {
        "genre" -> PickerDialog("Жанр", genreOptions, local.genre,
            { local = local.copy(genre = it); picking = "" }, { picking = "" })
        "country" -> PickerDialog("Страна", countryOptions, local.country,
            { local = local.copy(country = it); picking = "" }, { picking = "" })
        "year" -> PickerDialog("Год", yearOptions, local.year,
            { local = local.copy(year = it); picking = "" }, { picking = "" })
        else -> {}
    }
}
