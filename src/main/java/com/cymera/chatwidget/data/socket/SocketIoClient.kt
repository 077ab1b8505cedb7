/*
 * Adapts a socket.io Socket to SocketClient: every listener and ack forwards only the first
 * callback argument, cast to String. A missing or non-string first argument throws inside that
 * callback.
 */
package com.cymera.chatwidget.data.socket

import io.socket.client.Ack
import io.socket.client.Socket

internal class SocketIoClient(private val socket: Socket) : SocketClient {
    override fun connect() {
        socket.connect()
    }

    override fun disconnect() {
        socket.disconnect()
    }

    override fun onDisconnect(handler: (String) -> Unit) {
        socket.on("disconnect") { args ->
            handler(args[0] as String)
        }
    }

    override fun on(eventName: String, handler: (String) -> Unit) {
        socket.on(eventName) { args ->
            handler(args[0] as String)
        }
    }

    override fun emit(eventName: String, payload: String, ack: (String) -> Unit) {
        // Wrapping the lambda in Ack makes socket.io treat it as the reply handler rather than as
        // another payload argument.
        socket.emit(eventName, payload, Ack { args -> ack(args[0] as String) })
    }
}
