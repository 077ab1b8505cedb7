/*
 * Carries what ChatMsgEventRequestFactory builds for one chat event: path, body, sign payload and
 * headers.
 */
package com.cymera.chatwidget.data.remote

import kotlinx.serialization.json.JsonObject

data class ChatMsgEventRequest(
    val path: String,
    val body: JsonObject,
    val externalSignPayload: JsonObject,
    val headers: Map<String, String>,
)
