package com.cymera.chatwidget.ui

/**
 * 快捷回复按钮。
 */
data class QuickReplyButtonState(
    val text: String,
    val postback: String,
    val btnType: String,
    val url: String?
)
