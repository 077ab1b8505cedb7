package com.cymera.chatwidget.data.remote

import kotlinx.serialization.json.JsonElement

/**
 * event is receive-message, receive-notice or sdk-receive-notice; data may be JsonNull. Consumers
 * wrap data as {"data": ...} before the message and notice parsers.
 */
internal data class SseDownstreamEnvelope(
    val event: String,
    val data: JsonElement,
)
