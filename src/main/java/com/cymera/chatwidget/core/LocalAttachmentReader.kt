package com.cymera.chatwidget.core

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

import com.cymera.chatwidget.data.remote.SdkRequestException

internal class LocalAttachmentReader(
    private val context: Context,
) {
    /**
     * Accepts only file and content URIs; unreadable, empty or oversized sources raise
     * SdkRequestException with code "internal".
     */
    fun read(source: String): LocalAttachmentContent {
        val uri = Uri.parse(source)
        val resolver = context.contentResolver
        // A file URI without a last path segment fails through requireNotNull with
        // IllegalArgumentException, not SdkRequestException.
        val fileName = when (uri.scheme) {
            "file" -> requireNotNull(uri.lastPathSegment)
            "content" -> resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (!cursor.moveToFirst()) throw SdkRequestException("internal", "Attachment is not readable.")
                    cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                } ?: throw SdkRequestException("internal", "Attachment is not readable.")
            else -> throw SdkRequestException("internal", "Attachment is not a local URI.")
        }
        // Resolver type first, then the lowercased extension ("Photo.JPG" gives "jpg", no dot
        // gives ""), else octet-stream.
        val contentType = resolver.getType(uri) ?: MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
        // The stream is closed by use even when the size or emptiness check throws.
        val bytes = resolver.openInputStream(uri)?.use { readAttachmentBytes(it) }
            ?: throw SdkRequestException("internal", "Attachment is not readable.")
        return LocalAttachmentContent(fileName, contentType, bytes)
    }
}
