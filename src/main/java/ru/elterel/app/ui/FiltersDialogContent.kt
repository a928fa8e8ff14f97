/*
 * Renders the filter dialog body: a captioned button each for genre, country and year, showing the
 * draft value in queryState, then Reset and Apply. A filter button only writes its key into
 * pickerState, so the value is chosen outside this composable. Apply hands the draft queryState to
 * onApply, while Reset builds its query from current.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.elterel.app.data.Tmdb

// Кнопки-«пикеры» фильтров + строка «Сбросить/Применить».
@Composable
internal fun FiltersDialogContent(
    genreOpts: List<Pair<String, String>>,
    countryOpts: List<Pair<String, String>>,
    yearOpts: List<Pair<String, String>>,
    queryState: MutableState<Tmdb.ListQuery>,
    pickerState: MutableState<String>,
    onApply: (Tmdb.ListQuery) -> Unit,
    current: Tmdb.ListQuery,
    // Подпись выбранного значения из списка вариантов
    label: (List<Pair<String, String>>, String) -> String,
) {
    // Each triple is caption, picker key and the label resolved from the draft, so the buttons
    // show pending choices rather than those in current.
    val rows = listOf(
        Triple("Жанр", "genre", label(genreOpts, queryState.value.genre)),
        Triple("Страна", "country", label(countryOpts, queryState.value.country)),
        Triple("Год", "year", label(yearOpts, queryState.value.year)),
    )
    Column(Modifier.clip(RoundedCornerShape(12.dp)).background(Z.header).padding(20.dp)) {
        Text("Фильтры", color = Z.text, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.padding(bottom = 16.dp))
        val firstFocus = remember { FocusRequester() }
        // Inside the loop, label is the caption string and shadows the label lookup parameter.
        rows.forEachIndexed { index, (label, key, value) ->
            Text(label, color = Z.muted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
            var rowModifier = Modifier.fillMaxWidth().padding(bottom = 14.dp)
            // Only the first row gets the requester, so initial focus lands on the genre button.
            if (index == 0) {
                rowModifier = rowModifier.focusRequester(firstFocus)
            }
            ZButton(value, rowModifier) {
                pickerState.value = key
            }
        }
        Row(
            modifier = Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ZButton("Сбросить", Modifier.weight(1f)) {
                // Starts from current, not the draft, so pending picks are dropped and only the
                // three filter fields are blanked before applying.
                onApply(current.copy(genre = "", country = "", year = ""))
            }
            ZButton("Применить", Modifier.weight(1f), primary = true) { onApply(queryState.value) }
        }
        // Runs once when the dialog enters composition; runCatching swallows a failed focus
        // request instead of letting it crash.
        LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
    }
}
