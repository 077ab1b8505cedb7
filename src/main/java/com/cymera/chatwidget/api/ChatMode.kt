/*
 * Maps each chat mode to its string value and back again.
 */
package com.cymera.chatwidget.api

enum class ChatMode(val value: String) {
    Chat("chat"),
    Demo("demo"),
    Preview("preview"),
    Sandbox("sandbox"),
    ExclusiveLink("exclusiveLink");

    companion object {
        fun fromValue(value: String): ChatMode {
            // first throws NoSuchElementException when no entry matches, and the match is
            // case-sensitive.
            return entries.first { it.value == value }
        }
    }
}
