package com.cymera.chatwidget.core

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Waits 20 seconds, then marks local messages as failed when the send was not
 * confirmed and there is no socket connection.
 */
internal suspend fun CymeraRuntime.checkSocketSendAfterDelay(sendSuccess: Ref.BooleanRef) {
    // Messages stay pending if the send was confirmed or a socket is connected.
    delay(20_000)
    if (!sendSuccess.element && !hasSocketConnection) {
        markLocalMessagesFailed()
    }
}
