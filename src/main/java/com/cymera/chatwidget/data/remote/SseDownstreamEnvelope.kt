package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.data.serialization.CymeraJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * event is receive-message, receive-notice or sdk-receive-notice; data may be JsonNull. Consumers
 * wrap data as {"data": ...} before the message and notice parsers.
 */
internal data class SseDownstreamEnvelope(
    val event: String,
    val data: JsonElement,
)

private val SSE_DOWNSTREAM_EVENTS = setOf("receive-message", "receive-notice", "sdk-receive-notice")

/**
 * Returns null for malformed or non-object JSON, empty objects and connect replies. It also
 * returns null without a string channel, a pub.data object, a listed event or a data field. A JSON
 * null data still counts.
 */
internal fun parseSseDownstreamEnvelope(payload: String): SseDownstreamEnvelope? =
    runCatching { CymeraJson.instance.parseToJsonElement(payload).jsonObject }
        .getOrNull()
        ?.takeIf { it.isNotEmpty() && it["connect"] !is JsonObject }
        ?.takeIf { (it["channel"] as? JsonPrimitive)?.isString == true }
        ?.let { root -> (root["pub"] as? JsonObject)?.get("data") as? JsonObject }
        ?.let { data ->
            val event = (data["event"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            val body = data["data"]
            if (event != null && event in SSE_DOWNSTREAM_EVENTS && body != null) {
                SseDownstreamEnvelope(event, body)
            } else {
                null
            }
        }
