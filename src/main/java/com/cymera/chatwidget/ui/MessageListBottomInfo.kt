/*
 * Reports whether the message list sits at its bottom, and the pixel distance.
 */
package com.cymera.chatwidget.ui

internal data class MessageListBottomInfo(
    val isAtBottom: Boolean,
    val distanceToBottomPx: Int,
)
