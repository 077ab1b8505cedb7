/*
 * One media attachment in an unread template preview, with its duration in seconds.
 */
package com.cymera.chatwidget.ui

internal data class LauncherUnreadTemplateAttachmentState(
    val mediaType: String,
    val url: String,
    val durationSeconds: Int
)
