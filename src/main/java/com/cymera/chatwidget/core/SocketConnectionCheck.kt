package com.cymera.chatwidget.core

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

// Waits 15 seconds after the socket connect attempt.
// If the socket has not joined by then, the runtime is marked as having no socket connection.
internal class SocketConnectionCheck(
    private val runtime: CymeraRuntime,
    private val joinSuccess: Ref.BooleanRef
) {
    suspend fun run() {
        // Cancelling the calling coroutine during this delay skips the check entirely.
        delay(15_000)
        // Only ever clears the flag; a successful join leaves hasSocketConnection untouched.
        if (!joinSuccess.element) {
            runtime.hasSocketConnection = false
        }
    }
}
