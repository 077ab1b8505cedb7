/*
 * Names three display states for the header info card, with no data attached.
 */
package com.cymera.chatwidget.ui

internal enum class ChatHeaderInfoCardMode {
    Collapsed,
    Expanded,
    DetailOpen,
}
