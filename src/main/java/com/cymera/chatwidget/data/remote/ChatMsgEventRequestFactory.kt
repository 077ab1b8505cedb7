/*
 * Turns an event, auth params and data object into a ChatMsgEventRequest for one fixed path. The
 * data is encoded to a JSON string, then placed with login_token, chat_user_id and the event value
 * into a single payload, which becomes both the body and externalSignPayload and is passed with
 * the secret to ExternalSign.create for the external-sign header.
 */
package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.data.serialization.CymeraJson

import java.security.NoSuchAlgorithmException

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val CHAT_MSG_EVENT_PATH = "/chat/chat-msg/event"

private const val POLLING_REQUEST_SECRET = "YOUR_EXTERNAL_SIGN_SECRET"

class ChatMsgEventRequestFactory(
    private val externalSignSecret: String = POLLING_REQUEST_SECRET,
) {
    @Throws(NoSuchAlgorithmException::class)
    fun create(
        event: ChatRealtimeEvent,
        auth: RealtimeAuthParams,
        data: JsonObject,
    ): ChatMsgEventRequest {
        // data travels as a string field, so {"flow_id":"f1"} appears in the body as
        // "data":"{\"flow_id\":\"f1\"}" rather than as a nested object.
        val encodedData = CymeraJson.instance.encodeToString(data)
        val payload = buildJsonObject {
            put("login_token", auth.login_token)
            put("chat_user_id", auth.chat_user_id)
            put("event", event.value)
            put("data", encodedData)
        }

        return ChatMsgEventRequest(
            path = CHAT_MSG_EVENT_PATH,
            headers = mapOf(
                "Content-Type" to "application/json",
                "external-sign" to ExternalSign.create(payload, externalSignSecret),
            ),
            body = payload,
            externalSignPayload = payload,
        )
    }
}
