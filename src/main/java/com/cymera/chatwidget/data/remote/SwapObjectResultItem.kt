/*
 * One parsed entry returned by the swap-object-v2 call.
 */
package com.cymera.chatwidget.data.remote

data class SwapObjectResultItem(
    val id: String,
    val objectKey: String,
    val url: String,
    val process: String,
    val send_url: String,
    val server_timestamp: String,
)
