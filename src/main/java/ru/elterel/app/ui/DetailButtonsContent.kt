/*
 * Lays out the detail screen's action row. A watch button appears only when a player URL exists,
 * and it is bound to watchFocus so callers can move focus onto it. It is followed by a saved
 * toggle whose selected state mirrors isSaved.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

// Блок кнопок «Смотреть» / ★.
@Composable
internal fun DetailButtonsContent(
    playerUrl: String?,
    watchFocus: FocusRequester,
    watch: () -> Unit,
    savedLabel: String,
    isSaved: Boolean,
    toggleSaved: () -> Unit,
) {
    Row(
        Modifier.padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // When playerUrl is null, neither the watch button nor its focusRequester is composed.
        if (playerUrl != null) {
            ZButton(
                "Смотреть", Modifier.focusRequester(watchFocus), primary = true,
                icon = Icons.play, onClick = watch,
            )
        }
        ZButton(savedLabel, icon = Icons.saved, selected = isSaved, onClick = toggleSaved)
    }
}
