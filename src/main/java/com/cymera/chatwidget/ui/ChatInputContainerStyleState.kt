/*
 * Groups the input container's dp sizes and text settings; only fixedHeightDp may be null.
 */
package com.cymera.chatwidget.ui

internal data class ChatInputContainerStyleState(
    val fixedHeightDp: Int?,
    val minHeightDp: Int,
    val cornerRadiusDp: Int,
    val paddingStartDp: Int,
    val paddingEndDp: Int,
    val paddingTopDp: Int,
    val paddingBottomDp: Int,
    val textMaxHeightDp: Int,
    val textFullLine: Boolean
)
