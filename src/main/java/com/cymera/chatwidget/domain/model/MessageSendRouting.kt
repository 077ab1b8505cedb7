/*
 * Returns null in demo mode, "http" for supported retries or http mode, otherwise "ws".
 */
package com.cymera.chatwidget.domain.model

fun sendMessageByMode(
    isDemo: Boolean,
    support_retry: Boolean,
    sendMode: String,
    type: String,
): String? = when {
    isDemo -> null
    support_retry && ((sendMode == "http") || type == "retry") -> "http"
    else -> "ws"
}
