/*
 * Reads a local file or content URI string into memory as an attachment. The name comes from the
 * URI's last path segment or the provider's display-name column. The MIME type comes from the
 * resolver, then the file extension. The bytes come from a size-capped stream read. An unsupported
 * scheme, a missing row or an unopenable stream raises SdkRequestException with code internal.
 */
package com.cymera.chatwidget.core

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

import com.cymera.chatwidget.data.remote.SdkRequestException
import java.io.ByteArrayOutputStream
import java.io.InputStream

internal class LocalAttachmentReader(
    private val context: Context,
) {
    fun read(source: String): LocalAttachmentContent {
        val uri = Uri.parse(source)
        val resolver = context.contentResolver
        val fileName = when (uri.scheme) {
            "file" -> requireNotNull(uri.lastPathSegment)
            "content" -> resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (!cursor.moveToFirst()) throw SdkRequestException("internal", "Attachment is not readable.")
                    cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                } ?: throw SdkRequestException("internal", "Attachment is not readable.")
            else -> throw SdkRequestException("internal", "Attachment is not a local URI.")
        }
        // Falls back to an extension lookup, where "a.JPG" gives "jpg" and a dotless name gives
        // "". After that it falls back to application/octet-stream.
        val contentType = resolver.getType(uri) ?: MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
        val bytes = resolver.openInputStream(uri)?.use { readAttachmentBytes(it) }
            ?: throw SdkRequestException("internal", "Attachment is not readable.")
        return LocalAttachmentContent(fileName, contentType, bytes)
    }
}

fun readAttachmentBytes(input: InputStream): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // The check runs before writing. A stream of exactly 20,971,520 bytes passes, and one more
        // byte fails.
        if (output.size() + read > 20 * 1024 * 1024) throw SdkRequestException("internal", "Attachment exceeds 20 MiB.")
        output.write(buffer, 0, read)
    }
    // A zero-byte stream is rejected rather than returned as an empty array.
    if (output.size() == 0) throw SdkRequestException("internal", "Attachment is empty.")
    return output.toByteArray()
}
