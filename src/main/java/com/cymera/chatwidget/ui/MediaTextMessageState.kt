/*
 * One file, given by its type, URL and name, plus its caption text.
 */
package com.cymera.chatwidget.ui

internal data class MediaTextMessageState(
    val fileType: String,
    val fileUrl: String,
    val fileName: String,
    val caption: String
)
