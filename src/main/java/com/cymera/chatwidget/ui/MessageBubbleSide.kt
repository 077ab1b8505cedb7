/*
 * Which side of the chat row a message bubble sits on.
 */
package com.cymera.chatwidget.ui

enum class MessageBubbleSide {
    Left,
    Right,
    Center,
}
