/*
 * Selects how the human service entry is presented in the chat, if it is shown at all.
 */
package com.cymera.chatwidget.ui

internal enum class HumanServiceEntryMode {
    Hidden,
    Button,
    WaitingMessage
}
