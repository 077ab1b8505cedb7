/*
 * Enumerates the three actions a chat header can trigger, with no data attached.
 */
package com.cymera.chatwidget.ui

internal enum class ChatHeaderAction {
    Close,
    Back,
    Helpdesk,
}
