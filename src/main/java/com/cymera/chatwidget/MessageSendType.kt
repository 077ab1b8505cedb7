/*
 * Names who sent a message, each paired with a numeric webValue.
 */
package com.cymera.chatwidget

enum class MessageSendType(val webValue: Int) {
    VISITOR(1),
    AGENT(2),
    SYSTEM(3)
}
