/*
 * Holds everything one HTTP message send needs, captured at construction, so the send can run
 * later; run() hands all four values to the runtime unchanged.
 */
package com.cymera.chatwidget.core

import com.cymera.chatwidget.data.remote.RealtimeAuthParams
import com.cymera.chatwidget.data.remote.RealtimeMode
import com.cymera.chatwidget.data.remote.SendMessageQuestionContext
import com.cymera.chatwidget.domain.model.MessageItem

// Sends the message over HTTP and returns the acknowledged message.
internal class AckMessageTask(
    private val runtime: CymeraRuntime,
    private val realtimeMode: RealtimeMode,
    private val auth: RealtimeAuthParams,
    private val message: MessageItem,
    private val questionContext: SendMessageQuestionContext
) {
    /**
     * Returns the runtime's result as is; nothing here catches errors, so failures reach the
     * caller.
     */
    fun run(): MessageItem = runtime.sendHttpMessage(
        realtimeMode,
        auth,
        message,
        questionContext
    )
}
