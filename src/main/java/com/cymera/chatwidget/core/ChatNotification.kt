/*
 * Immutable title and icon URL pair passed to ChatNotificationController.show.
 */
package com.cymera.chatwidget.core

data class ChatNotification(
    val title: String,
    val iconUrl: String,
)
