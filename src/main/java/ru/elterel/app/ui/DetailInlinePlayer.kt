/*
 * Shows the inline player for a URL with 8 dp of vertical padding around it.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Инлайн-плеер: LazyColumn-item, InlinePlayer(playerUrl).
@Composable
internal fun DetailInlinePlayer(playerUrl: String) {
    InlinePlayer(playerUrl, Modifier.padding(vertical = 8.dp))
}
