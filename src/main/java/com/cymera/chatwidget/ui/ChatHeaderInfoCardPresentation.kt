/*
 * Groups a header info card's layout values as plain Ints in dp and sp, plus title alignment and
 * whether the channel row shows.
 */
package com.cymera.chatwidget.ui

/**
 * As a data class, equal values compare equal and copy derives variants.
 */
internal data class ChatHeaderInfoCardPresentation(
    val cardWidthDp: Int,
    val infoCardVerticalPaddingDp: Int,
    val topRowMinHeightDp: Int,
    val topRowMaxHeightDp: Int,
    val topRowCornerDp: Int,
    val topRowHorizontalPaddingDp: Int,
    val topRowVerticalPaddingDp: Int,
    val topRowShadowElevationDp: Int,
    val titleFontSizeSp: Int,
    val titleLineHeightSp: Int,
    val titleLineAlignment: ChatHeaderTitleLineAlignment,
    val showChannelRow: Boolean,
    val channelRowHeightDp: Int,
    val channelRowTopOffsetDp: Int,
    val channelRowHorizontalInsetDp: Int,
)
