package com.cymera.chatwidget.ui.theme

import androidx.compose.ui.graphics.Color

/** 由 backgroundColor 派生的颜色集合 */
internal data class WidgetThemePalette(
    val normal: Color,
    val hover: Color,
    val active: Color,
    val special: Color,
    val bgHover: Color,
    val bgLight: Color,
    val gradientStart: Color,
    val gradientEnd: Color,
    val textGradientStart: Color,
    val textGradientEnd: Color,
    val onNormal: Color,
    val chatButtonContent: Color,
)
