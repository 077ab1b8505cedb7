@file:JvmName("LocalAttachmentReaderKt")

package com.cymera.chatwidget.core

import com.cymera.chatwidget.data.remote.SdkRequestException

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Buffers the whole stream in memory and leaves closing the input to the caller.
 */
fun readAttachmentBytes(input: InputStream): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // Checked before writing, so at most 20,971,520 bytes are held; exactly that size passes.
        if (output.size() + read > 20 * 1024 * 1024) throw SdkRequestException("internal", "Attachment exceeds 20 MiB.")
        output.write(buffer, 0, read)
    }
    if (output.size() == 0) throw SdkRequestException("internal", "Attachment is empty.")
    return output.toByteArray()
}
