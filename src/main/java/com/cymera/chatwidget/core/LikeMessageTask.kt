/*
 * Captures the like request's values at construction and sends them through the repository when
 * run() is called, returning nothing.
 */
package com.cymera.chatwidget.core

import com.cymera.chatwidget.data.remote.RealtimeAuthParams
import java.util.UUID

// Sends the like result of a message over HTTP.
internal class LikeMessageTask(
    private val runtime: CymeraRuntime,
    private val auth: RealtimeAuthParams,
    private val sequenceId: String,
    private val likeResult: String,
    private val postback: String
) {
    fun run() {
        // The flow id is read from the runtime config at call time, not at construction, and each
        // call sends a new random UUID string.
        runtime.repository.likeMessageByHttpEvent(
            auth,
            sequenceId,
            runtime.config.setting.flowId,
            likeResult,
            postback,
            UUID.randomUUID().toString(),
            CLIENT_TYPE,
            CLIENT_VERSION
        )
    }
}
