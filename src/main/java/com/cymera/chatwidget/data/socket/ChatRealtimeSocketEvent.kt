/*
 * Wire names of server-pushed events that SocketDataSource subscribes handlers to.
 */
package com.cymera.chatwidget.data.socket

internal enum class ChatRealtimeSocketEvent(val value: String) {
    ReceiveMessage("receive-message"),
    ReceiveNotice("sdk-receive-notice")
}
