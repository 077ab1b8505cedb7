/*
 * HTTP fallback that stops a streamed reply, passing its mid as the sequence id.
 */
package com.cymera.chatwidget.core

import com.cymera.chatwidget.data.remote.RealtimeAuthParams

internal fun CymeraRuntime.stopStreamForSequence(auth: RealtimeAuthParams, sequenceId: String) {
    repository.streamStopByHttpEvent(auth, sequenceId)
}
