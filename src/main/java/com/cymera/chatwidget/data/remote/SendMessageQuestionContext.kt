/*
 * Pairs a JSON array of branches with a question id string.
 */
package com.cymera.chatwidget.data.remote

import kotlinx.serialization.json.JsonArray

data class SendMessageQuestionContext(
    val branches: JsonArray,
    val questionId: String,
)
