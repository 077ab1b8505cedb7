/*
 * One button of an unread template preview: its label, payload, type and link.
 */
package com.cymera.chatwidget.ui

internal data class LauncherUnreadTemplateButtonState(
    val text: String,
    val payload: String,
    val type: String,
    val url: String
)
