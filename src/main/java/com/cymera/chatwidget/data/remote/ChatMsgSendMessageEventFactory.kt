/*
 * Builds the flat `data` JSON for a send-message request from a message item, client type and
 * version, and an optional question context. `type` and the branch fields are added only when
 * their conditions hold.
 */
package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.domain.model.MessageItem
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val ROOM_TYPE: Int = 6

private const val POSTBACK_MSG_TYPE: String = "5"

object ChatMsgSendMessageEventFactory {
    /**
     * Build the `data` payload for a send-message request.
     */
    fun createData(
        message: MessageItem,
        clientType: String,
        clientVersion: String,
        questionContext: SendMessageQuestionContext? = null,
    ): JsonObject = buildJsonObject {
        put("room_type", ROOM_TYPE)
        put("msg_type", message.msg_type)
        put("message", message.message)
        if (message.type.isNotEmpty()) {
            put("type", message.type)
        }
        put(
            "client_expand_info",
            buildJsonObject {
                put("c_m_id", message.c_m_id)
                put("c_t", clientType)
                put("c_v", clientVersion)
            },
        )
        // Branch fields need all three conditions: a context, a non-postback msg_type and at least
        // one branch. For example, msg_type "5" with two branches sends neither branches nor
        // question_id.
        if (questionContext != null && message.msg_type != POSTBACK_MSG_TYPE && questionContext.branches.isNotEmpty()) {
            put("branches", questionContext.branches)
            put("question_id", questionContext.questionId)
        }
    }
}
