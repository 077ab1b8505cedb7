/*
 * A typed, keyed list row with an optional message and a timestamp defaulting to 0.
 */
package com.cymera.chatwidget.ui

import com.cymera.chatwidget.domain.model.MessageItem

data class MessageRenderNode(
    val type: MessageRenderNodeType,
    val key: String,
    val message: MessageItem? = null,
    val timestamp: Long = 0L,
)
