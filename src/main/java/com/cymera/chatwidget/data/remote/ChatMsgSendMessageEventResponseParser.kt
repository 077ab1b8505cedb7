package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.data.serialization.CymeraJson
import com.cymera.chatwidget.domain.model.MessageItem
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ChatMsgSendMessageEventResponseParser {
    /**
     * Convert a successful `send-message` JSON response into the merged [MessageItem] model.
     * Prefers the inner `data.message` payload and falls back to `data` itself.
     */
    fun parse(responseBody: String, localMessage: MessageItem): MessageItem {
        val root = CymeraJson.instance.parseToJsonElement(responseBody).jsonObject
        val data = root.getValue("data").jsonObject
        val messageData = data["message"]?.jsonObject ?: data
        // getValue throws if sequence_id, content.msg, send_time or chat_user_id is missing. One
        // sequence id fills both id and mid.
        val sequenceId = messageData.getValue("sequence_id").jsonPrimitive.content
        // c_m_id falls back to the local value when the response lacks it, and type always stays
        // local.
        return localMessage.copy(
            id = sequenceId,
            mid = sequenceId,
            message = messageData.getValue("content").jsonObject.getValue("msg").jsonPrimitive.content,
            created_time = transformTime(messageData.getValue("send_time").jsonPrimitive.content),
            chat_user_id = messageData.getValue("chat_user_id").jsonPrimitive.content,
            c_m_id = messageData["client_expand_info"]?.jsonObject?.get("c_m_id")?.jsonPrimitive?.content
                ?: localMessage.c_m_id,
            type = localMessage.type,
        )
    }

    /**
     * Drop any fraction and pad an 11-digit value with three zeros.
     */
    private fun transformTime(time: String): Long {
        val timeText = time.toDouble().toLong().toString()
        // Example: "12345678901.9" becomes 12345678901000. Other lengths pass through unchanged,
        // and non-numeric text throws NumberFormatException.
        if (timeText.length == 11) {
            return (timeText + "000").toLong()
        }
        return timeText.toLong()
    }
}
