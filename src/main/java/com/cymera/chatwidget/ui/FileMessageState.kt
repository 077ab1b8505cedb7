/*
 * Carries what a file message row needs, including whether its upload is still running.
 */
package com.cymera.chatwidget.ui

internal data class FileMessageState(
    val url: String,
    val fileName: String,
    val caption: String,
    val reportId: String,
    val isUploading: Boolean,
)
