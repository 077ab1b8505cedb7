/*
 * Default factory: opens a socket.io socket for the URL and options and wraps it in
 * SocketIoClient.
 */
package com.cymera.chatwidget.data.socket

import io.socket.client.IO

internal object SocketIoClientFactory : SocketClientFactory {
    override fun create(url: String, options: IO.Options): SocketClient {
        return SocketIoClient(IO.socket(url, options))
    }
}
