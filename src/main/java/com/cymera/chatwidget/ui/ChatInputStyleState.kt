/*
 * Holds the chat input bar's dp sizes, paddings and emoji panel dimensions, plus a flag for
 * showing the emoji button.
 */
package com.cymera.chatwidget.ui

internal data class ChatInputStyleState(
    val showEmojiButton: Boolean,
    val heightDp: Int,
    val horizontalPaddingStartDp: Int,
    val horizontalPaddingEndDp: Int,
    val verticalPaddingDp: Int,
    val leftToolGapDp: Int,
    val toolIconSizeDp: Int,
    val sendButtonSizeDp: Int,
    val emojiPanelWidthDp: Int,
    val emojiPanelHeightDp: Int,
    val emojiItemSizeDp: Int
)
