/*
 * Sizing, spacing, waveform animation and text color settings for an audio message view; the color
 * is a packed ARGB Long.
 */
package com.cymera.chatwidget.ui

internal data class AudioMessageStyleState(
    val minWidthDp: Int,
    val paddingHorizontalDp: Int,
    val paddingVerticalDp: Int,
    val iconSizeDp: Int,
    val textMarginStartDp: Int,
    val textSizeSp: Int,
    val lineHeightSp: Int,
    val dotRadius: Float,
    val waveStrokeWidth: Float,
    val waveOpacity: Float,
    val waveAnimationMillis: Int,
    val textColorArgb: Long,
)
