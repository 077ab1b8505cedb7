package com.cymera.chatwidget.ui

/**
 * Whether the unread card may show, and what it shows; preview is null without a notice message.
 */
internal data class LauncherUnreadPreviewState(
    val visible: Boolean,
    val preview: LauncherUnreadTemplatePreviewState?,
)
