package com.cymera.chatwidget

import android.os.Looper
import java.time.Duration
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Operator replies reach a host over the transport the widget info selects instead of the socket. */
@RunWith(RobolectricTestRunner::class)
class RealtimeTransportTest : WidgetTest() {
    @Test
    fun anOperatorReplyArrivesOverTheCentrifugoSseStream() {
        pluginInfo("sse_switch" to "1")
        start()
        // Pushes go to the stream once the widget said sse-connect.
        waitUntil { backend.conversation(license).getValue("sse_connected").jsonPrimitive.content == "true" }
        settle() // past the unread-list catch-up that follows every (re)connect, so only the stream brings it
        val reply = backend.agentReply(license, null, "over sse")
        waitUntil { events("onReceiveMessage").isNotEmpty() }
        val mid = reply.getValue("sequence_id").jsonPrimitive.content
        assertEquals(listOf(mapOf("mid" to mid, "msg_type" to "1", "message" to "over sse")), events("onReceiveMessage"))
        assertTrue(serverEvents().containsAll(listOf("centrifugo-token" to "http", "sse-connect" to "http")))
        assertTrue(serverEvents().none { it.second == "socket" })
    }

    @Test
    fun anOperatorReplyArrivesByPollingTheUnreadList() {
        pluginInfo("is_polling" to "1", "polling_gap" to "1")
        start()
        backend.agentReply(license, null, "over polling")
        settle()
        assertTrue(events("onReceiveMessage").isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // polling_gap
        waitUntil { events("onReceiveMessage").isNotEmpty() }
        assertEquals("over polling", events("onReceiveMessage").single()["message"])
        assertTrue(serverEvents().none { it.second == "socket" || it.first == "centrifugo-token" })
    }
}
