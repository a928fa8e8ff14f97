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

/**
 * Edits a Tmdb.ListQuery in place and hands the result to onApply only when the user confirms.
 */
@Composable
fun FiltersDialog(
    genres: List<Genre>, current: Tmdb.ListQuery,
    onApply: (Tmdb.ListQuery) -> Unit, onDismiss: () -> Unit
) {
    // Edits go to this copy only and reach the caller only through onApply, so Cancel or
    // dismissing the dialog discards them. It is not keyed on current, so a new current passed
    // while the dialog is open does not reset it.
    var local by remember { mutableStateOf(current) }
    var picking by remember { mutableStateOf<String?>(null) } // genre | country | year

    // Keys are genre ids as strings, and the empty key means no genre filter.
    val genreOptions = listOf("" to "Все жанры") + genres.map { it.id.toString() to it.name }
    val countryOptions = listOf("" to "Все страны") + Tmdb.COUNTRIES
    // The empty key means no year filter. The list runs from next year down to 1960, so in 2025 it
    // offers 2026 through 1960.
    val yearOptions = listOf("" to "Все годы") + (LocalDate.now().year + 1 downTo 1960).map { it.toString() to it.toString() }

    // Label of the option with the given key, or of the first ("all") option when none matches.
    fun label(options: List<Pair<String, String>>, key: String): String =
        options.firstOrNull { it.first == key }?.second ?: options[0].second

    Dialog(onDismissRequest = onDismiss) {
        Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Card)) {
            Column(Modifier.padding(18.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text("Фильтры", color = OnSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold)

                Text("Категория", color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A null kind means no category filter and selects the "all" chip.
                    listOf(null to "Все", "movie" to "Фильмы", "tv" to "Сериалы").forEach { (k, label) ->
                        Chip(label, selected = local.kind == k, onClick = { local = local.copy(kind = k) })
                    }
                }

                val genreLabel = label(genreOptions, local.genre)
                FilterRow("Жанр", genreLabel) { picking = "genre" }
                val countryLabel = label(countryOptions, local.country)
                FilterRow("Страна", countryLabel) { picking = "country" }
                val yearLabel = label(yearOptions, local.year)
                FilterRow("Год", yearLabel) { picking = "year" }

                Text("Сортировка", color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Tmdb.SORTS.forEach { (key, name) ->
                        Chip(name, selected = local.sortBy == key, onClick = { local = local.copy(sortBy = key) })
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Reset applies a default ListQuery immediately and ignores any edits made in
                    // local.
                    Button(onClick = { onApply(Tmdb.ListQuery()) }, colors = ButtonDefaults.buttonColors(containerColor = SurfaceHi)) {
                        Text("Сбросить", color = OnSurface)
                    }
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onDismiss) { Text("Отмена", color = Muted) }
                    Button(onClick = { onApply(local) }, colors = ButtonDefaults.buttonColors(containerColor = Accent)) {
                        Text("Показать")
                    }
                }
            }
        }
    }

    // Only one picker is open at a time. Choosing a value writes its key into local and closes the
    // picker; dismissing it closes it and leaves local unchanged.
    when (picking) {
        "genre" -> PickerDialog("Жанр", genreOptions, local.genre,
            { local = local.copy(genre = it); picking = null }, { picking = null })
        "country" -> PickerDialog("Страна", countryOptions, local.country,
            { local = local.copy(country = it); picking = null }, { picking = null })
        "year" -> PickerDialog("Год", yearOptions, local.year,
            { local = local.copy(year = it); picking = null }, { picking = null })
        else -> {}
    }
}
