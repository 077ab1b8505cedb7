/*
 * Groups one evaluation's identifiers with its submitted flag and a comment that defaults to
 * empty.
 */
package com.cymera.chatwidget.ui

data class TemplateEvalutionState(
    val sequenceId: String,
    val sessionId: String,
    val flowId: String,
    val stepLogId: String,
    val inviteEvaluationId: String,
    val inviteEvaluationOrderId: String,
    val submitted: Boolean,
    val comment: String = "",
)
