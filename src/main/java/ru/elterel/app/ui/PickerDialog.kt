/*
 * Shows a titled dialog listing key/label pairs, opened scrolled to the entry whose key equals
 * selected, and defines keyboard mode labels. Each row is drawn by PickerOptionItem, which
 * receives the shared FocusRequester and the initial index, and PickerFocusEffect runs after the
 * list is composed.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

@Composable
fun PickerDialog(
    title: String,
    options: List<Pair<String, String>>,
    selected: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Z.header)
                .padding(16.dp)
                .heightIn(max = 420.dp)
        ) {
            Text(title, color = Z.text, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 12.dp))
            val focusRequester = remember { FocusRequester() }
            // indexOfFirst gives -1 when no key matches; coerceAtLeast turns that into 0, so an
            // unknown selection opens at the top.
            val initial = options.indexOfFirst { it.first == selected }.coerceAtLeast(0)
            // The initial index is used only when the state is first remembered, so a later change
            // of selected does not scroll the list.
            val listState = rememberLazyListState(initialFirstVisibleItemIndex = initial)
            LazyColumn(state = listState) {
                items(options.size) { i ->
                    PickerOptionItem(options, selected, onPick, initial, focusRequester, i)
                }
            }
            // The Unit key runs this once per entry into composition, not on every recomposition.
            LaunchedEffect(Unit) {
                PickerFocusEffect(focusRequester)
            }
        }
    }
}

// ============================================================
//  KEYBOARD
// ============================================================

enum class KbMode(val label: String) {
    /**
     * Each mode carries a short label naming its character set.
     */
    LOWER("a-я"),
    UPPER("А-Я"),
    LATIN("a-z"),
    NUMS( "123"),
    SYMBOL("!@#"),
}
