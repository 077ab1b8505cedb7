package com.cymera.chatwidget.core

import com.cymera.chatwidget.domain.model.MessageItem

// Function reference to the runtime's appendIncomingMessage.
// This just passes the message straight to the runtime's function.
internal class AppendIncomingMessageRef(
    private val runtime: CymeraRuntime
) : (MessageItem) -> Unit {
    /**
     * Runs on whatever thread invokes the callback; no thread switch happens here.
     */
    override fun invoke(message: MessageItem) {
        runtime.appendIncomingMessage(message)
    }
}
