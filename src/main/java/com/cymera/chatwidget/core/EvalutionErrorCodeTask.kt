package com.cymera.chatwidget.core

import com.cymera.chatwidget.data.remote.RealtimeAuthParams
import java.util.UUID

// Sends the user's rating over HTTP and returns the resulting error code.
internal class EvalutionErrorCodeTask(
    private val runtime: CymeraRuntime,
    private val auth: RealtimeAuthParams,
    private val sessionId: String,
    private val sequenceId: String,
    private val flowId: String,
    private val stepLogId: String,
    private val score: Int,
    private val comment: String,
    private val inviteEvaluationId: String,
    private val inviteEvaluationOrderId: String
) {
    /**
     * A fresh random UUID is made on each call, so calling run() twice sends two different ids.
     * The client type and version are fixed and go out unchanged with every rating.
     */
    fun run(): Int? = runtime.repository.evalutionMessageByHttpEvent(
        auth,
        sessionId,
        sequenceId,
        flowId,
        stepLogId,
        score,
        comment,
        inviteEvaluationId,
        inviteEvaluationOrderId,
        UUID.randomUUID().toString(),
        CLIENT_TYPE,
        CLIENT_VERSION
    )
}
