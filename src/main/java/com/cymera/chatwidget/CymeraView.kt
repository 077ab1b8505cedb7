/*
 * Enumerates two view states, HOME and CHAT, with no extra data.
 */
package com.cymera.chatwidget

enum class CymeraView {
    HOME,
    CHAT
}
