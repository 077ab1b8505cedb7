/*
 * One suggested AI reply question, paired with its identifier string.
 */
package com.cymera.chatwidget.ui

data class AiReplyQuestionState(
    val id: String,
    val question: String,
)
