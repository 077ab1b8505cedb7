/*
 * Enumerates the chat input's icons, pairing each constant with its own distinct string identifier
 * held in webType.
 */
package com.cymera.chatwidget.ui

internal enum class ChatInputIconType(val webType: String) {
    MoreCircle("icon-more-circle"),
    ExpressionCircle("icon-expression-circle"),
    SendFill("icon-send-fill"),
    GeneratingFill("icon-generating-fill"),
    SearchCircle("icon-search-circle"),
    PictureCircle("icon-picture-circle"),
    VideoCircle("icon-video-circle"),
    AppendixCircle("icon-appendix-circle")
}
