/*
 * Fixed ARGB colors shared across the UI, each with alpha 0xFF and so fully opaque; ZonaTheme maps
 * several of them into the Material color scheme.
 */
package ru.elterel.app.ui

import androidx.compose.ui.graphics.Color

// Палитра приложения
object Z {
    val bg = Color(0xFF1E1E1E)
    val header = Color(0xFF2F2F2F)
    val panel = Color(0xFF1A1A1A)
    val panel2 = Color(0xFF3A3A3A)
    val line = Color(0xFF000000)
    val text = Color(0xFFEEEEEE)
    val muted = Color(0xFF8D8D8D)
    val accent = Color(0xFFC86526)
    /**
     * Only accent is passed to the scheme, as primary.
     */
    val accentHover = Color(0xFFFF6300)
    val good = Color(0xFF65C03E)
    val mid = Color(0xFFEB4D4B)
    val border = Color(0xFF353535)
    val badge = Color(0xFF5A5A5A)
}
