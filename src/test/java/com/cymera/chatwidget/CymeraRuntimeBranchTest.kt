package com.cymera.chatwidget

import android.os.Looper
import com.cymera.chatwidget.core.ChatView
import com.cymera.chatwidget.testing.StubBackend
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: which view opens, which path a send takes, when it fails, demo mode. */
@RunWith(RobolectricTestRunner::class)
class CymeraRuntimeBranchTest : WidgetTest() {
    @Test
    fun openWithoutAHomePageShowsTheChat() {
        start()
        CymeraChat.open()
        assertEquals(ChatView.Chat, state().currentView)
    }

    @Test
    fun sseAndPollingWidgetsSendOverHttp() {
        listOf("sse_switch" to "http-send", "is_polling" to "http").forEach { (switch, via) ->
            pluginInfo(switch to "1")
            start()
            CymeraChat.sendTextMessage(switch)
            waitUntil { state().messages.any { it.message == switch && !it.id.startsWith("temp_") } }
            assertTrue("send-message" to via in serverEvents())
        }
    }

    @Test
    fun unconfirmedSendWithoutSocketFailsAfterTwentySeconds() {
        val lost = StubBackend()
        lost.use {
            start(config(stand = lost))
            waitUntil { runtime().hasSocketConnection }
        }
        waitUntil { !runtime().hasSocketConnection }
        CymeraChat.sendTextMessage("lost")
        settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
        assertFalse(state().messages.single().mid.startsWith("fail_"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitUntil { state().messages.single().mid.startsWith("fail_") }
    }

    @Test
    fun demoModeKeepsMessagesLocalWithoutVisitorOrSocket() {
        start(config(mode = "demo"))
        assertTrue(state().isChatOpen)
        CymeraChat.sendTextMessage("hi")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertTrue(state().messages.single().id.startsWith("temp_"))
        assertEquals("", state().chatUserId)
        assertFalse(runtime().hasSocketConnection)
        assertTrue(runCatching { backend.conversation(license) }.isFailure)
    }
}
