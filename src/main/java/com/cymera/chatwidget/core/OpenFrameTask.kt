package com.cymera.chatwidget.core

import com.cymera.chatwidget.data.remote.RealtimeAuthParams

// Pings the server that the chat window has been opened.
internal class OpenFrameTask(
    private val runtime: CymeraRuntime,
    private val auth: RealtimeAuthParams
) {
    fun run() {
        // flowId is read at call time, so it reflects the current config settings.
        runtime.repository.openFrameByHttpEvent(auth, runtime.config.setting.flowId)
    }
}
