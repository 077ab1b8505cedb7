/*
 * Holds the path, JSON body, signed payload and headers for one send-message call.
 */
package com.cymera.chatwidget.data.remote

import kotlinx.serialization.json.JsonObject

data class ChatMsgSendMessageHttpRequest(
    val path: String,
    val body: JsonObject,
    val externalSignPayload: JsonObject,
    val headers: Map<String, String>,
)
