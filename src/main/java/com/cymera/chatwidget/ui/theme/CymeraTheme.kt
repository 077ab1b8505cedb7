/*
 * Wraps Compose content in a theme built from one background color string: the derived palette is
 * published through LocalWidgetThemePalette, and four of its colors also feed the Material color
 * scheme.
 */
package com.cymera.chatwidget.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Fallback for reads outside CymeraTheme; being static, a changed palette recomposes the
 * whole subtree.
 */
internal val LocalWidgetThemePalette = staticCompositionLocalOf { widgetThemePalette("#1762F6") }

@Composable
internal fun CymeraTheme(
    backgroundColor: String = "#1762F6",
    content: @Composable () -> Unit,
) {
    val palette = widgetThemePalette(backgroundColor)
    CompositionLocalProvider(LocalWidgetThemePalette provides palette) {
        // Only primary, secondary, background and surface are overridden, so hover, active,
        // gradient and button-content shades are reachable only through the local.
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = palette.normal,
                secondary = palette.special,
                background = palette.bgLight,
                surface = palette.onNormal,
            ),
            content = content
        )
    }
}
