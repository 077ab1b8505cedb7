/*
 * Holds the message list's vertical item spacing and vertical content padding, in dp.
 */
package com.cymera.chatwidget.ui

data class MessageListStyleState(
    val verticalSpacingDp: Int,
    val contentPaddingVerticalDp: Int,
)
