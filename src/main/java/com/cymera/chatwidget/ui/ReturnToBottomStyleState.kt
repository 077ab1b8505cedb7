/*
 * Module-internal sizes: size, end and bottom padding, border and icon in dp, text in sp.
 */
package com.cymera.chatwidget.ui

internal data class ReturnToBottomStyleState(
    val sizeDp: Int,
    val endPaddingDp: Int,
    val bottomPaddingDp: Int,
    val borderWidthDp: Int,
    val iconSizeDp: Int,
    val textSizeSp: Int,
)
