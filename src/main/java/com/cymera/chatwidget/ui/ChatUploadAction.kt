/*
 * Defines the upload choices offered from the chat input, each bundling the hidden type, message
 * type value, label, MIME filter and icon used for it.
 */
package com.cymera.chatwidget.ui

import com.cymera.chatwidget.domain.model.MessageType

internal enum class ChatUploadAction(
    val hiddenType: String,
    val msgType: String,
    val label: String,
    val mimeType: String,
    val iconType: ChatInputIconType,
    val iconSizeDp: Int
) {
    SearchSame(
        hiddenType = "img",
        msgType = MessageType.SearchSame.value,
        label = "搜同款",
        mimeType = "image/*",
        iconType = ChatInputIconType.SearchCircle,
        iconSizeDp = 20
    ),
    Image(
        hiddenType = "img",
        msgType = MessageType.Image.value,
        label = "图片",
        mimeType = "image/*",
        iconType = ChatInputIconType.PictureCircle,
        iconSizeDp = 20
    ),
    Video(
        hiddenType = "video",
        msgType = MessageType.Video.value,
        label = "视频",
        mimeType = "video/*",
        iconType = ChatInputIconType.VideoCircle,
        iconSizeDp = 20
    ),
    /**
     * Accepts any MIME type and maps to the File message type value, not a separate document type.
     */
    Document(
        hiddenType = "document",
        msgType = MessageType.File.value,
        label = "附件",
        mimeType = "*/*",
        iconType = ChatInputIconType.AppendixCircle,
        iconSizeDp = 20
    )
}
