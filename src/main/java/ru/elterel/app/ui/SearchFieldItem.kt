/*
 * Builds the search row of a lazy list: a single-line text field bound to text, and a button.
 * Typing only updates text; submitted changes only on the keyboard search action or a button
 * press, and both copy the trimmed text. On TV, key events reach SearchKeyHandler before the field
 * handles them, so arrows can move focus out of the field. The focus requester lets callers move
 * focus onto the field.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/** Строка поиска с кнопкой «Найти». На ТВ стрелки переводят фокус из поля ввода. */
internal class SearchFieldItem(
    private val submitted: MutableState<String>,
    private val text: MutableState<String>,
    private val focus: FocusRequester,
    private val tv: Boolean,
    private val focusManager: FocusManager
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The field shows text.value and each edit writes straight back to it, so the field
            // always shows whatever the shared state holds. A 999.dp corner radius is far larger
            // than the row, which rounds the ends fully.
            OutlinedTextField(
                text.value,
                { text.value = it },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focus)
                    .onPreviewKeyEvent(SearchKeyHandler(tv, focusManager)),
                placeholder = { Text("Поиск") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    submitted.value = text.value.trim()
                }),
                shape = RoundedCornerShape(999.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Z.text,
                    unfocusedTextColor = Z.text,
                    focusedContainerColor = Z.panel2,
                    unfocusedContainerColor = Z.panel2,
                    cursorColor = Z.text,
                    focusedBorderColor = Z.accent,
                    unfocusedBorderColor = Z.border
                )
            )
            Spacer(Modifier.width(10.dp))
            ZButton("Найти", Modifier, true) {
                // This is the same trim as the IME search action, so "  cat " submits "cat" by
                // either path. A blank query submits an empty string.
                submitted.value = text.value.trim()
            }
        }
    }
}
