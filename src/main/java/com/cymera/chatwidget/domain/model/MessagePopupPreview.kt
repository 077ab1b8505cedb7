/*
 * Decides whether an incoming message may be previewed in the floating icon popup, from its
 * msg_type, its JSON content, the last notice message and iconPopupType. While the last notice is
 * a template with a promotional_card, no message is previewed. A template that has a card itself
 * is previewed whenever its type allows it.
 */
package com.cymera.chatwidget.domain.model

import com.cymera.chatwidget.data.serialization.CymeraJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val POPUP_MESSAGE_TYPES = setOf(
    "1",
    "2",
    "3",
    "4",
    "6",
    "7",
    "11",
    "14",
    "21",
    "40"
)

/**
 * 判断消息是否允许作为悬浮图标弹窗预览。
 *
 * 上一条通知是带促销卡的模板消息时不再预览；模板消息（3）带促销卡时总是预览；
 * 已有通知消息且 `iconPopupType` 为 "0" 时其余消息不预览。
 */
fun isPopupPreviewMessage(
    message: MessageItem,
    lastNoticeMessage: MessageItem?,
    iconPopupType: String
): Boolean {
    if (message.msg_type !in POPUP_MESSAGE_TYPES) return false
    if (lastNoticeMessage != null &&
        lastNoticeMessage.msg_type == MessageType.Template.value &&
        templateHasPromotionalCard(lastNoticeMessage.message)
    ) {
        return false
    }

    return when (message.msg_type) {
        MessageType.Template.value -> {
            // Template content that is not a JSON object is never previewed. Any type other than
            // default or invite_evalution is rejected before the card check, and a missing type
            // counts as allowed.
            val payload = parseJsonObject(message.message) ?: return false
            val type = payload["type"]?.jsonPrimitive?.content
            if (type != null && type != "default" && type != "invite_evalution") {
                false
            } else if (templateHasPromotionalCard(message.message)) {
                true
            } else {
                lastNoticeMessage == null || iconPopupType != "0"
            }
        }

        else -> {
            // With iconPopupType "0", nothing is previewed once a notice exists; card-less
            // templates follow the same rule.
            if (lastNoticeMessage != null && iconPopupType == "0") {
                false
            } else if (message.msg_type == MessageType.AiReply.value) {
                // AI replies are previewed only when their JSON type is guide or reply.
                val payload = parseJsonObject(message.message) ?: return false
                val type = payload["type"]?.jsonPrimitive?.content
                type == "guide" || type == "reply"
            } else {
                true
            }
        }
    }
}

private fun templateHasPromotionalCard(raw: String): Boolean {
    val payload = parseJsonObject(raw) ?: return false
    // A null or non-object payload has no card.
    val template = payload["payload"] as? JsonObject
    // The card counts as present whenever the key exists, even when its value is JSON null.
    return template?.get("promotional_card") != null
}

private fun parseJsonObject(raw: String): JsonObject? {
    return try {
        CymeraJson.instance.parseToJsonElement(raw).jsonObject
    } catch (e: Exception) {
        null
    }
}
