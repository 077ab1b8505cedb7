/*
 * Enum with exactly two views, Home and Chat.
 */
package com.cymera.chatwidget.core

enum class ChatView {
    Home,
    Chat,
}
