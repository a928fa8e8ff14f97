/*
 * Turns TV arrow key-downs previewed by the search field into focus moves, consuming only those
 * that actually move focus.
 */
package ru.elterel.app.ui

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

/** Навигация стрелками по полю поиска и кнопке на ТВ. */
internal class SearchKeyHandler(
    private val tv: Boolean,
    private val focusManager: FocusManager
) : (KeyEvent) -> Boolean {

    override fun invoke(e: KeyEvent): Boolean {
        // On non-TV devices, and for events that aren't key-down, the event passes through
        // unconsumed.
        if (!tv || e.type != KeyEventType.KeyDown) return false
        val dir = when (e.key) {
            Key.DirectionLeft -> FocusDirection.Left
            Key.DirectionRight -> FocusDirection.Right
            Key.DirectionUp -> FocusDirection.Up
            Key.DirectionDown -> FocusDirection.Down
            else -> return false
        }
        // If moveFocus finds no target it returns false, so the field still receives that arrow.
        return focusManager.moveFocus(dir)
    }
}
