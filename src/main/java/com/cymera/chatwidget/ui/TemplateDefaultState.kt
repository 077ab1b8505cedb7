package com.cymera.chatwidget.ui

/**
 * Holds message text with attachment and button lists; equality compares all three.
 */
data class TemplateDefaultState(
    val text: String,
    val attachments: List<TemplateDefaultAttachmentState>,
    val buttons: List<TemplatePostbackButtonState>,
)
