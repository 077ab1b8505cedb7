/*
 * Lists a message's delivery states; MessageItem defaults to SENT.
 */
package com.cymera.chatwidget

enum class MessageStatus {
    SENDING,
    SENT,
    FAILED,
    RECEIVED
}
