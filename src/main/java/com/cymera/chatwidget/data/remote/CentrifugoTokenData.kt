/*
 * Holds the token and the list of channel names returned for realtime subscription.
 */
package com.cymera.chatwidget.data.remote

internal data class CentrifugoTokenData(
    val token: String,
    val channels: List<String>,
)
