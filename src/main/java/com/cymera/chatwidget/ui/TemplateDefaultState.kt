package com.cymera.chatwidget.ui

/**
 * Holds message text with attachment and button lists; equality compares all three.
 */
internal data class TemplateDefaultState(
    val text: String,
    val attachments: List<TemplateDefaultAttachmentState>,
    val buttons: List<TemplatePostbackButtonState>,
)

// A template attachment has the same shape as an unread-preview attachment, so one type serves both.
internal typealias TemplateDefaultAttachmentState = LauncherUnreadTemplateAttachmentState
