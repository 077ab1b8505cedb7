/*
 * Holds an AI reply prompt, suggested questions, and whether questions show.
 */
package com.cymera.chatwidget.ui

data class AiReplyGuideState(
    val prompt: String,
    val questions: List<AiReplyQuestionState>,
    val showQuestions: Boolean,
)
