/*
 * Holds one chat message as an immutable serializable value, where several fields default to
 * strings such as "0" or "1".
 */
package com.cymera.chatwidget.domain.model

import kotlinx.serialization.Serializable

/**
 * Under kotlinx defaults, decoding needs id through created_time, while other missing keys take
 * their defaults, and values equal to those defaults are left out when encoding.
 */
@Serializable
data class MessageItem(
    val id: String,
    val send_type: String,
    val msg_type: String,
    val message: String,
    val mid: String,
    val created_time: Long,
    val chat_user_id: String = "",
    val sender_avatar: String = "",
    val sender_name: String = "",
    val tempId: String = "",
    val status: Int? = null,
    val is_withdraw: String = "0",
    val isRead: String = "1",
    val is_stream: String = "0",
    val is_stop: String = "0",
    val c_m_id: String = "",
    val like_result: Map<String, String> = emptyMap(),
    val type: String = "",
    val quote_chat: String = ""
)
