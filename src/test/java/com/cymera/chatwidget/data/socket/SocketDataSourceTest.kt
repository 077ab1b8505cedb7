package com.cymera.chatwidget.data.socket

import io.socket.client.IO
import io.socket.parseqs.ParseQS
import org.junit.Assert.assertEquals
import org.junit.Test

class SocketDataSourceTest {
    @Test
    fun queryValuesReachTheSocketClientAsGiven() {
        var query = ""
        val source = SocketDataSource(socketClientFactory = object : SocketClientFactory {
            override fun create(url: String, options: IO.Options): SocketClient {
                query = options.query
                return SocketIoClientFactory.create(url, options)
            }
        })
        val given = mapOf("login_token" to "a+b/c==&d e", "chat_user_id" to "7")
        source.connect("http://127.0.0.1:9", given)
        source.disconnect()
        // The socket.io client decodes the query this way before it builds the connection URL.
        assertEquals(given, ParseQS.decode(query))
    }
}
