package com.cymera.chatwidget.data.remote

/**
 * Both values are strings, including chat_user_id.
 */
data class RealtimeAuthParams(
    val login_token: String,
    val chat_user_id: String,
)
