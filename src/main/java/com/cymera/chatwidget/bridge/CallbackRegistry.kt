/*
 * Keeps at most one listener per allowed callback event name, and registering again replaces the
 * earlier one. Payloads emitted while no listener is registered are dropped, except for onReady:
 * its latest payload is stored and replayed to a listener registered later.
 */
package com.cymera.chatwidget.bridge

import com.cymera.chatwidget.api.CymeraCallback

class CallbackRegistry {
    private val callbacks = mutableMapOf<String, CymeraCallback>()
    /**
     * Last payload emitted for onReady. It stays null until the first such emit.
     */
    private var readyPayload: Map<String, Any?>? = null

    fun register(eventName: String, callback: CymeraCallback) {
        // Rejects names outside EventNames.callbackEvents with IllegalArgumentException before
        // anything is stored.
        require(eventName in EventNames.callbackEvents) { "Unknown callback event: $eventName" }
        callbacks[eventName] = callback
        // A late onReady listener still gets the last ready payload.
        if (eventName == "onReady") {
            @Suppress("UNCHECKED_CAST")
            readyPayload?.let { callback.onEvent(it.filterValues { value -> value != null } as Map<String, Any>) }
        }
    }

    fun emit(eventName: String, payload: Map<String, Any?> = emptyMap()) {
        if (eventName == "onReady") readyPayload = payload
        // Listeners never see null values: null-valued entries are left out.
        @Suppress("UNCHECKED_CAST")
        callbacks[eventName]?.onEvent(payload.filterValues { it != null } as Map<String, Any>)
    }

    fun isCallback(eventName: String): Boolean = eventName in EventNames.callbackEvents
}
