package com.cymera.chatwidget.core

import com.cymera.chatwidget.data.remote.RealtimeAuthParams

// Sends the HTTP request to tell the customer service backend that this user is now asking for a real person.
internal class RequestHumanServiceTask(
    private val runtime: CymeraRuntime,
    private val auth: RealtimeAuthParams
) {
    fun run() {
        // Runs synchronously in the caller's context; nothing here moves it to another thread.
        runtime.repository.humanServiceByHttpEvent(auth)
    }
}
