/*
 * Builds the app's Material 3 theme: a dark color scheme filled from the Z palette, and a
 * typography in which every text style has zero letter spacing. ZonaTheme wraps its content in
 * MaterialTheme with both, and LocalIsTv is a flag for the whole composition that defaults to
 * false.
 */
package ru.elterel.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/**
 * A static local suits a value that rarely changes, because changing it recomposes the whole
 * subtree it is provided to.
 */
val LocalIsTv = staticCompositionLocalOf { false }

/**
 * Built once from the default Typography, and all fifteen Material 3 styles are listed, so none
 * keeps its default tracking.
 */
private val NoSpacing: Typography = Typography()
    .run {
        copy(
            displayLarge = displayLarge.noSpacing(),
            displayMedium = displayMedium.noSpacing(),
            displaySmall = displaySmall.noSpacing(),
            headlineLarge = headlineLarge.noSpacing(),
            headlineMedium = headlineMedium.noSpacing(),
            headlineSmall = headlineSmall.noSpacing(),
            titleLarge = titleLarge.noSpacing(),
            titleMedium = titleMedium.noSpacing(),
            titleSmall = titleSmall.noSpacing(),
            bodyLarge = bodyLarge.noSpacing(),
            bodyMedium = bodyMedium.noSpacing(),
            bodySmall = bodySmall.noSpacing(),
            labelLarge = labelLarge.noSpacing(),
            labelMedium = labelMedium.noSpacing(),
            labelSmall = labelSmall.noSpacing(),
        )
    }

private fun TextStyle.noSpacing(): TextStyle = copy(letterSpacing = 0.sp)

@Composable
fun ZonaTheme(content: @Composable () -> Unit) {
    // Colors not passed here keep the darkColorScheme defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Z.accent,
            onPrimary = Color.White,
            background = Z.bg,
            onBackground = Z.text,
            surface = Z.panel2,
            onSurface = Z.text,
            surfaceVariant = Z.header,
            onSurfaceVariant = Z.muted,
        ),
        typography = NoSpacing,
        content = content,
    )
}
