/*
 * Immutable quick reply snapshot: text, button states, button visibility flag and integer
 * selection status.
 */
package com.cymera.chatwidget.ui

data class QuickReplyState(
    val text: String,
    val buttons: List<QuickReplyButtonState>,
    val showButtons: Boolean,
    val selectStatus: Int,
)
