package com.cymera.chatwidget.core

import com.cymera.chatwidget.data.remote.RealtimeAuthParams

// Tells the backend over HTTP that the user has read a message.
internal class ReadMessageTask(
    private val runtime: CymeraRuntime,
    private val auth: RealtimeAuthParams,
    private val sequenceId: String
) {
    fun run() {
        // Marks one sequenceId per call; several messages need several tasks.
        runtime.repository.readMessageByHttpEvent(auth, sequenceId)
    }
}
