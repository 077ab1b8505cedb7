/*
 * Module-internal pair of flags: overall visibility and whether new-message text shows.
 */
package com.cymera.chatwidget.ui

internal data class ReturnToBottomState(
    val visible: Boolean,
    val showNewMessageText: Boolean,
)
