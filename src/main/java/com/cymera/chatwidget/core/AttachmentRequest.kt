/*
 * Groups the state of one attachment request: its ids, source, type, version and callback, two
 * AtomicBoolean flags that can be set across threads, and mutable slots for the upload task,
 * content, jobs and timer.
 */
package com.cymera.chatwidget.core

import com.cymera.chatwidget.api.CymeraAttachmentType
import com.cymera.chatwidget.api.CymeraCallback
import com.cymera.chatwidget.domain.model.LocalUploadTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

private class AttachmentRequest(
    val clientMessageId: String,
    val source: String,
    val type: CymeraAttachmentType,
    val version: Long,
    val completion: CymeraCallback
) {
    val completionDelivered = AtomicBoolean(false)
    val attemptFinished = AtomicBoolean(false)
    var task: LocalUploadTask? = null
    var content: LocalAttachmentContent? = null
    var collectionWait: CompletableDeferred<*>? = null
    var job: Job? = null
    var timerStartedAt = 0L
    /**
     * Starts at 180,000 ms, which is three minutes.
     */
    var remainingMillis = 180_000L
    var timeoutJob: Job? = null
}
