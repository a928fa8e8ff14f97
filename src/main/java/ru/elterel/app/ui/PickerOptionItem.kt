package ru.elterel.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

// One option button of the picker dialog. The option equal to `selected` is marked selected;
// the row at selIdx carries the initial-focus requester. Clicking calls onPick(value).
@Composable
internal fun LazyItemScope.PickerOptionItem(options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit, selIdx: Int, first: FocusRequester, i: Int) {
    val (v, l) = options[i]
    // Selection compares the value, not the label.
    val isSel = v == selected
    // Only the row at selIdx gets `first`. If selIdx matches no row, nothing carries the
    // requester.
    val mod = Modifier.fillMaxWidth().padding(vertical = 4.dp)
        .then(if (i == selIdx) Modifier.focusRequester(first) else Modifier)
    // Keyed on onPick and v, so the click lambda is rebuilt only when either changes.
    val onDpadCenter = remember(onPick, v) { { onPick(v) } }
    ZButton(l, mod, selected = isSel, onClick = onDpadCenter)
}
