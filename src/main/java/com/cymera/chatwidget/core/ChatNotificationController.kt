/*
 * Contract for displaying a ChatNotification; NoopChatNotificationController implements it by
 * doing nothing.
 */
package com.cymera.chatwidget.core

interface ChatNotificationController {
    fun show(notification: ChatNotification)
}
