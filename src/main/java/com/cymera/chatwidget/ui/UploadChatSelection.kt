/*
 * Reads a picked file and hands its name, content type and bytes to the runtime upload for the
 * given task, or logs and marks that task failed when reading throws.
 */
package com.cymera.chatwidget.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import com.cymera.chatwidget.core.CymeraRuntime
import com.cymera.chatwidget.domain.model.LocalUploadTask

internal suspend fun uploadChatSelection(
    context: Context,
    uri: Uri,
    action: ChatUploadAction,
    runtime: CymeraRuntime,
    task: LocalUploadTask
) {
    // Only the read is guarded; an exception thrown by uploadLocalFile inside onSuccess propagates
    // to the caller.
    runCatching { readChatUploadSelection(context, uri, action) }
        .onSuccess { selection ->
            runtime.uploadLocalFile(
                task = task,
                fileName = selection.fileName,
                contentType = selection.contentType,
                bytes = selection.bytes
            )
        }
        .onFailure { error ->
            Log.e("CymeraChat", "Read upload selection failed.", error)
            runtime.markUploadFail(task.tempId)
        }
}
