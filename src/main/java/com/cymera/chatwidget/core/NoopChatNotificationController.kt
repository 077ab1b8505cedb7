/*
 * Stateless singleton whose show ignores every notification it receives.
 */
package com.cymera.chatwidget.core

object NoopChatNotificationController : ChatNotificationController {
    override fun show(notification: ChatNotification) = Unit
}
