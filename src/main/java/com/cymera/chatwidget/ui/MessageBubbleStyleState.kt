/*
 * Bundles every setting for drawing one message bubble: side, avatar and chip flags, padding,
 * width fraction, ARGB colors, corners and elevation.
 */
package com.cymera.chatwidget.ui

data class MessageBubbleStyleState(
    val side: MessageBubbleSide,
    val showAvatar: Boolean,
    val showTypeChip: Boolean,
    val rowPaddingHorizontalDp: Int,
    val maxWidthFraction: Float,
    val backgroundColorArgb: Long,
    val textColorArgb: Long,
    val shape: MessageBubbleShapeState,
    val contentPaddingHorizontalDp: Int,
    val contentPaddingVerticalDp: Int,
    val avatarSizeDp: Int,
    val avatarMarginDp: Int,
    val shadowElevationDp: Int,
)
