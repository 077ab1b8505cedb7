/*
 * Carries one read attachment's file name, MIME type and complete byte content.
 */
package com.cymera.chatwidget.core

internal data class LocalAttachmentContent(val fileName: String, val contentType: String, val bytes: ByteArray)
