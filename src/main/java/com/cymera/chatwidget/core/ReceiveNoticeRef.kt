package com.cymera.chatwidget.core

import com.cymera.chatwidget.data.remote.ChatMsgReceiveNoticeEvent

// Function reference to the runtime's receiveNotice.
// This passes the notice event to the runtime.
internal class ReceiveNoticeRef(
    private val runtime: CymeraRuntime
) : (ChatMsgReceiveNoticeEvent) -> Unit {
    /**
     * Adds no filtering, so every notice event reaches the runtime unchanged.
     */
    override fun invoke(event: ChatMsgReceiveNoticeEvent) {
        runtime.receiveNotice(event)
    }
}
