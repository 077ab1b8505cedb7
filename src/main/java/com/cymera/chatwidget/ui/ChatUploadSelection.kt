/*
 * Holds one file chosen for upload: its name, content type and raw bytes.
 */
package com.cymera.chatwidget.ui

internal data class ChatUploadSelection(
    val fileName: String,
    val contentType: String,
    val bytes: ByteArray,
)
