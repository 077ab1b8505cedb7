/*
 * Socket contract used by SocketDataSource; every event name, payload, reply and disconnect reason
 * travels as a single string.
 */
package com.cymera.chatwidget.data.socket

interface SocketClient {
    fun connect()
    fun disconnect()
    fun on(eventName: String, handler: (String) -> Unit)
    fun onDisconnect(handler: (String) -> Unit)
    fun emit(eventName: String, payload: String, ack: (String) -> Unit)
}
