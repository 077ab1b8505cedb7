/*
 * Picks a message's image URL by type, pulling it from JSON for search-same messages; other types
 * yield null.
 */
package com.cymera.chatwidget.ui

import com.cymera.chatwidget.data.serialization.CymeraJson
import com.cymera.chatwidget.domain.model.MessageItem
import com.cymera.chatwidget.domain.model.MessageType
import com.cymera.chatwidget.domain.model.resizeOssImgUrl
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun messageImageUrl(message: MessageItem): String? =
    when (message.msg_type) {
        MessageType.Image.value -> resizeOssImgUrl(message.message)
        // Search-same thumbnails pass 160 and 280 to the resize helper; plain images use its
        // defaults.
        MessageType.SearchSame.value -> resizeOssImgUrl(searchSameImageRawUrl(message.message), 160, 280)
        else -> null
    }

fun messageImagePreviewUrl(message: MessageItem): String? =
    when (message.msg_type) {
        // Preview URLs ask for height 720 for both kinds.
        MessageType.Image.value -> resizeOssImgUrl(message.message, height = 720)
        MessageType.SearchSame.value -> resizeOssImgUrl(searchSameImageRawUrl(message.message), height = 720)
        else -> null
    }

// Search-same messages may carry a JSON payload holding the image URL.
private fun searchSameImageRawUrl(message: String): String {
    val raw = message.trim()
    // Text not wrapped in braces is used as the URL itself.
    if (!raw.startsWith("{") || !raw.endsWith("}")) return message
    val root = try {
        CymeraJson.instance.parseToJsonElement(raw).jsonObject
    } catch (_: Exception) {
        // Unparsable JSON also falls back to the raw text.
        return message
    }
    // file_url takes precedence over url; with neither key an empty string results.
    return root["file_url"]?.jsonPrimitive?.content
        ?: root["url"]?.jsonPrimitive?.content
        ?: ""
}
