package com.cymera.chatwidget.data.remote

import kotlinx.serialization.json.JsonObject

/**
 * One realtime call: method "GET" or "POST" (a POST needs body), path relative to the base URL.
 */
internal data class RealtimeHttpRequest(
    val method: String,
    val path: String,
    val query: Map<String, String> = emptyMap(),
    val headers: Map<String, String> = emptyMap(),
    val body: JsonObject? = null,
)
