/*
 * Bundles the texts, attachments and buttons shown for one unread template preview.
 */
package com.cymera.chatwidget.ui

internal data class LauncherUnreadTemplatePreviewState(
    val type: String,
    val text: String,
    val title: String,
    val actionText: String,
    val attachments: List<LauncherUnreadTemplateAttachmentState>,
    val buttons: List<LauncherUnreadTemplateButtonState>
)
