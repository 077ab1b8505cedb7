package com.cymera.chatwidget.ui

/**
 * msgType is a numeric code kept as a string. SearchSame and Image share hiddenType and mimeType,
 * so only msgType, label and icon tell them apart.
 */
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
        msgType = "45",
        label = "搜同款",
        mimeType = "image/*",
        iconType = ChatInputIconType.SearchCircle,
        iconSizeDp = 20
    ),
    Image(
        hiddenType = "img",
        msgType = "2",
        label = "图片",
        mimeType = "image/*",
        iconType = ChatInputIconType.PictureCircle,
        iconSizeDp = 20
    ),
    Video(
        hiddenType = "video",
        msgType = "6",
        label = "视频",
        mimeType = "video/*",
        iconType = ChatInputIconType.VideoCircle,
        iconSizeDp = 20
    ),
    Document(
        hiddenType = "document",
        msgType = "4",
        label = "附件",
        mimeType = "*/*",
        iconType = ChatInputIconType.AppendixCircle,
        iconSizeDp = 20
    )
}
