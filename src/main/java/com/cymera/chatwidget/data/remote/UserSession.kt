/*
 * Session data that UserHttpClient.createUser returns; app_token defaults to empty.
 */
package com.cymera.chatwidget.data.remote

data class UserSession(
    val token: String,
    val is_new_user: String,
    val chat_user_id: String,
    val app_token: String = "",
)
