package com.cymera.chatwidget.core

/**
 * Forwards socket disconnect reasons to the runtime.
 */
internal class SocketDisconnectListener(private val runtime: CymeraRuntime) : (String) -> Unit {
    /**
     * Implements (String) -> Unit so it can be passed as a disconnect callback.
     */
    override fun invoke(reason: String) {
        runtime.onSocketDisconnected(reason)
    }
}
