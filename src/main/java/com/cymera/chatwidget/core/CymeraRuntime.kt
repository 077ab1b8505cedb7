package com.cymera.chatwidget.core

import com.cymera.chatwidget.api.ChatMode
import com.cymera.chatwidget.domain.model.MessageItem

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Origins that always open the chat view instead of the home page. */
private val FORCE_CHAT_VIEW_ORIGINS = setOf(
    "IconPopup",
    "setDemoData",
    "message_chatOpen",
    "beforePostMessage_enabledCollect",
    "beforePostMessage_requiredCollect",
    "beforeRetrySendMessage_enabledCollect",
    "beforeRetrySendMessage_requiredCollect",
    "beforeSendPasteFile_enabledCollect",
    "collectionFromBtn"
)

internal fun collectionMessageContent(payload: Map<String, Any?>): String {
    return buildJsonObject {
        payload.forEach { (key, value) ->
            put(key, value.toCollectionJsonElement())
        }
    }.toString()
}

private fun Any?.toCollectionJsonElement(): JsonElement {
    return when (this) {
        // Null becomes an empty string rather than JSON null, so the key is still sent.
        null -> JsonPrimitive("")
        is JsonElement -> this
        is Boolean -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        is Map<*, *> -> buildJsonObject {
            forEach { (childKey, childValue) ->
                if (childKey != null) {
                    // Entries with null keys are dropped, and other keys use toString().
                    put(childKey.toString(), childValue.toCollectionJsonElement())
                }
            }
        }
        is Iterable<*> -> buildJsonArray {
            forEach { childValue -> add(childValue.toCollectionJsonElement()) }
        }
        is Array<*> -> buildJsonArray {
            forEach { childValue -> add(childValue.toCollectionJsonElement()) }
        }
        else -> JsonPrimitive(toString())
    }
}

internal fun MessageItem.toReceivePayload(): Map<String, Any?> {
    return mapOf(
        "mid" to mid,
        "msg_type" to msg_type,
        "message" to message
    )
}

internal fun MessageItem.toSendMessagePayload(): Map<String, Any?> {
    return buildMap {
        put("mid", mid)
        put("msg_type", msg_type)
        put("message", message)
        put("c_m_id", c_m_id)
        // An empty type is left out instead of being sent as an empty string.
        if (type.isNotEmpty()) {
            put("type", type)
        }
    }
}

internal fun MessageItem.toCallbackPayload(): Map<String, Any?> {
    return mapOf(
        "id" to id,
        "send_type" to send_type,
        "msg_type" to msg_type,
        "message" to message,
        "mid" to mid,
        "created_time" to created_time,
        "chat_user_id" to chat_user_id,
        "sender_avatar" to sender_avatar,
        "sender_name" to sender_name,
        "tempId" to tempId,
        "status" to status,
        "is_withdraw" to is_withdraw,
        "isRead" to isRead,
        "is_stream" to is_stream,
        "is_stop" to is_stop,
        "c_m_id" to c_m_id,
        "like_result" to like_result,
        "quote_chat" to quote_chat
    )
}

internal fun CymeraUiState.canOpenLauncherLinePage(): Boolean {
    // Every condition must hold. An empty qr_code alone hides the line page.
    return widgetInfo.integration_type == "column" &&
        !widgetInfo.sidebar.show &&
        !isChatOpen &&
        !config.setting.hideIcon &&
        config.setting.mode != ChatMode.Demo.value &&
        config.setting.mode != ChatMode.ExclusiveLink.value &&
        widgetInfo.show_line_config.qr_code.isNotEmpty()
}

internal fun CymeraUiState.opensDemoHomePage(): Boolean {
    return config.setting.mode == ChatMode.Demo.value &&
        widgetInfo.home_page.enabled
}

/**
 * Flat conversion, unlike collectionMessageContent: numbers become strings, e.g. 3 becomes "3",
 * and null becomes "". Only Booleans keep their JSON type.
 */
internal fun Map<String, Any?>.toRuntimeJsonString(): String {
    return buildJsonObject {
        forEach { (key, value) ->
            when (value) {
                is Boolean -> put(key, value)
                is Number -> put(key, value.toString())
                null -> put(key, "")
                else -> put(key, value.toString())
            }
        }
    }.toString()
}

internal fun CymeraUiState.openChatView(originType: String): ChatView {
    // A forced origin or a disabled home page opens Chat. Otherwise Home opens.
    return if (originType in FORCE_CHAT_VIEW_ORIGINS || widgetInfo.home_page.enabled.not()) {
        ChatView.Chat
    } else {
        ChatView.Home
    }
}
