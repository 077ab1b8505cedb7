package com.cymera.chatwidget.core

/**
 * File-private; generated equality covers all five fields, including order and text.
 */
private data class PendingChineseMessage(
    val chatUserId: String,
    val serverMessageId: String,
    val createdTime: Long,
    val order: Int,
    val text: String,
)
