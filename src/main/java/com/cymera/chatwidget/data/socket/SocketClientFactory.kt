/*
 * Creates the SocketClient that SocketDataSource opens on each connect call.
 */
package com.cymera.chatwidget.data.socket

import io.socket.client.IO

interface SocketClientFactory {
    fun create(url: String, options: IO.Options): SocketClient
}
