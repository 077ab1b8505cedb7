/*
 * Turns a pushed receive-message event into one MessageItem. parse reads the "data" object, takes
 * the message text from content.msg, and derives extra fields from it. Those fields are an
 * invite-evaluation tag and status, a like result for template messages, streaming and read flags,
 * and a send time normalised by digit count. The template helpers parse the message string again
 * as JSON, so for template messages that string must be a JSON object, or parsing throws.
 */
package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.data.serialization.CymeraJson
import com.cymera.chatwidget.domain.model.MessageItem
import com.cymera.chatwidget.domain.model.MessageType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Prefix for the tempId given to invite-evaluation template messages.
 */
private const val TEMP_PREFIX = "temp_"

/**
 * Fields read with getValue are required, and a missing one throws NoSuchElementException.
 * Optional fields fall back to empty, null or "0"; a JSON null read_time counts as unread.
 */
object ChatMsgReceiveMessageEventParser {
    fun parse(responseBody: String): MessageItem {
        val root = CymeraJson.instance.parseToJsonElement(responseBody).jsonObject
        val data = root.getValue("data").jsonObject
        val sequenceId = data.getValue("sequence_id").jsonPrimitive.content
        val senderType = data.getValue("sender_type").jsonPrimitive.content
        val msgType = data.getValue("msg_type").jsonPrimitive.content
        val contentObject = data.getValue("content").jsonObject
        val clientInfo = data["client_expand_info"]?.jsonObject
        val readTime = data["read_time"]?.jsonPrimitive?.contentOrNull
        val message = messageContent(contentObject)
        // For template messages this parses message as a JSON object; other types skip parsing
        // because of the short-circuit in templateInviteEvalution.
        val isTemplateInviteEvalution = templateInviteEvalution(msgType, message)
        // A millisecond timestamp keeps tags distinct between invites. Such messages alone get
        // status 0, and all others get null.
        val tag = if (isTemplateInviteEvalution) TEMP_PREFIX + System.currentTimeMillis() else ""

        // sequence_id fills both id and mid. isRead is "1" only for a nonzero read_time, e.g.
        // "1700000000.5" truncates to 1700000000 and gives "1", while "0" gives "0". is_stream is
        // "1" only for sender_type "3" with a text msg_type.
        return MessageItem(
            id = sequenceId,
            mid = sequenceId,
            send_type = senderType,
            msg_type = msgType,
            message = message,
            created_time = transformTime(data.getValue("send_time").jsonPrimitive.content),
            chat_user_id = data.getValue("chat_user_id").jsonPrimitive.content,
            sender_avatar = data["sender_avatar"]?.jsonPrimitive?.content.orEmpty(),
            sender_name = data["sender_name"]?.jsonPrimitive?.content.orEmpty(),
            tempId = tag,
            status = if (isTemplateInviteEvalution) 0 else null,
            is_withdraw = data["is_withdraw"]?.jsonPrimitive?.content ?: "0",
            isRead = if (readTime != null && readTime.toDouble().toLong() != 0L) "1" else "0",
            c_m_id = clientInfo?.get("c_m_id")?.jsonPrimitive?.content.orEmpty(),
            is_stream = if (senderType == "3" && msgType == MessageType.Text.value) "1" else "0",
            like_result = templateLikeResult(msgType, message),
            quote_chat = contentObject["quote_chat"]?.jsonPrimitive?.content.orEmpty()
        )
    }

    private fun templateInviteEvalution(msgType: String, message: String): Boolean =
        msgType == MessageType.Template.value &&
            CymeraJson.instance.parseToJsonElement(message)
                .jsonObject["type"]
                ?.jsonPrimitive
                ?.content == "invite_evalution"

    /**
     * Example: message {"payload":{"likes":[]},"like_result":{"like":"1"}} gives {"like":"1"};
     * without like_result.like the value is empty, and without payload.likes the map is empty.
     */
    private fun templateLikeResult(msgType: String, message: String): Map<String, String> {
        if (msgType != MessageType.Template.value) return emptyMap()
        val root = CymeraJson.instance.parseToJsonElement(message).jsonObject
        // as? also returns empty when payload exists but is not a JSON object.
        val payload = root["payload"] as? JsonObject ?: return emptyMap()
        if (payload["likes"] == null) return emptyMap()
        return mapOf("like" to (root["like_result"]?.jsonObject?.get("like")?.jsonPrimitive?.content.orEmpty()))
    }

    /**
     * A missing msg gives "{}". A string primitive returns its text without quotes, and a JSON
     * null gives "null". Objects and arrays are re-encoded as JSON text.
     */
    private fun messageContent(contentObject: JsonObject): String {
        val msg = contentObject["msg"] ?: return "{}"
        return when (msg) {
            is JsonPrimitive -> msg.content
            else -> CymeraJson.instance.encodeToString(JsonElement.serializer(), msg)
        }
    }

    /**
     * Fractions are dropped first. An 11-digit value gets three zeros appended, e.g. "12345678901"
     * becomes 12345678901000. Any other length is returned unchanged, e.g. "1700000000.9" becomes
     * 1700000000.
     */
    private fun transformTime(time: String): Long {
        val value = time.toDouble().toLong().toString()
        return if (value.length == 11) "${value}000".toLong() else value.toLong()
    }
}
