package com.cymera.chatwidget.ui

import androidx.compose.ui.graphics.Color

/**
 * Sizes are plain Ints in dp; closeOffsetDp is negative, so the close button sits above the card.
 */
internal data class LauncherUnreadPreviewStyleState(
    val widthDp: Int,
    val maxHeightDp: Int,
    val minHeightDp: Int,
    val bottomOffsetDp: Int,
    val cornerRadiusDp: Int,
    val borderWidthDp: Int,
    val borderColor: Color,
    val backgroundColor: Color,
    val textColor: Color,
    val secondaryTextColor: Color,
    val avatarSizeDp: Int,
    val titleGapDp: Int,
    val paddingDp: Int,
    val textMaxWidthDp: Int,
    val buttonHorizontalPaddingDp: Int,
    val buttonVerticalPaddingDp: Int,
    val buttonHeightDp: Int,
    val imageMaxWidthDp: Int,
    val imageMaxHeightDp: Int,
    val videoMaxWidthDp: Int,
    val videoMaxHeightDp: Int,
    val closeSizeDp: Int,
    val closeOffsetDp: Int,
    val closeIconSizeDp: Int,
    val closeBackgroundColor: Color,
)
