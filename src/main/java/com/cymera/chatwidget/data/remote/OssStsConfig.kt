package com.cymera.chatwidget.data.remote

/**
 * Temporary access credentials; expiration is kept as a raw string, not parsed here.
 */
data class OssStsConfig(
    val access_key_id: String,
    val access_key_secret: String,
    val expiration: String,
    val security_token: String,
)
