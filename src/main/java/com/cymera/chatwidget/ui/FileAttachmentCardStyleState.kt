/*
 * Holds the dp dimensions of a file attachment card and of its document and download icons.
 */
package com.cymera.chatwidget.ui

internal data class FileAttachmentCardStyleState(
    val widthDp: Int,
    val heightDp: Int,
    val radiusDp: Int,
    val paddingDp: Int,
    val gapDp: Int,
    val documentIconWidthDp: Int,
    val documentIconHeightDp: Int,
    val downloadIconSizeDp: Int,
)
