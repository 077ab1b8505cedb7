package com.cymera.chatwidget.core

/**
 * Internal to the module; generated equality covers all five fields, including order and text.
 */
internal data class PendingChineseMessage(
    val chatUserId: String,
    val serverMessageId: String,
    val createdTime: Long,
    val order: Int,
    val text: String,
)
