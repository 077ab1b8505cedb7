package com.cymera.chatwidget

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import com.cymera.chatwidget.api.PositionHorizontal
import com.cymera.chatwidget.core.ChatView
import com.cymera.chatwidget.i18n.ChatI18n
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test per public job of CymeraChat, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CymeraChatJobsTest : WidgetTest() {
    @Test
    fun initializeLoadsWidgetInfoCreatesTheVisitorJoinsTheSocketAndIsReady() {
        pluginInfo("window_name" to "Stand-in Desk", "show_whatsapp" to "1")
        val position = CymeraPositionHorizontal(mobile = "12", desktop = "30")
        start(config().let { it.copy(setting = it.setting.copy(positionHorizontal = position)) })
        assertEquals(PositionHorizontal(mobile = 12, desktop = 30), runtime().config.setting.positionHorizontal)
        assertFalse(state().isWidgetInfoLoading)
        assertEquals("Stand-in Desk", state().widgetInfo.window_name)
        assertEquals(listOf("chat", "whatsapp"), state().channels)
        val chatUserId = backend.conversation(license).getValue("chat_user_id").jsonPrimitive.content
        assertEquals(chatUserId, state().chatUserId)
        assertEquals(listOf(mapOf("chat_user_id" to chatUserId)), events("onReady"))
        waitUntil { runtime().hasSocketConnection }
    }

    @Test
    fun initializeFromAnInstallScriptTakesItsLicenseAndAScriptWithoutOneDoesNothing() {
        val script = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        listOf("/none.js" to "var x = 1;", "/install.js" to "window.__ssc.license = 'abc';").forEach { (path, body) ->
            script.createContext(path) { exchange ->
                exchange.sendResponseHeaders(200, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
        }
        script.start()
        try {
            start()
            val before = runtime()
            CymeraChat.initialize(context, "http://127.0.0.1:${script.address.port}/none.js")
            settle()
            assertSame(before, runtime())

            // The script names the real hosts: a proxy setting points HTTPS at a closed port of this machine.
            System.setProperty("https.proxyHost", "127.0.0.1")
            System.setProperty("https.proxyPort", "9")
            CymeraChat.initialize(context, "http://127.0.0.1:${script.address.port}/install.js")
            waitUntil { runtime() !== before }
            runtime().dispose()
            val setting = runtime().config.setting
            assertEquals("abc", runtime().config.license)
            assertEquals(Base64.getEncoder().encodeToString("https://app.cymera.com".toByteArray()), setting.r_o_url)
            assertEquals("https://widget.cymera.com/", setting.widgetHost)
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
            script.stop(0)
        }
    }

    @Test
    fun openShowsTheHomePageAndChatOpenShowsTheChatReadingTheUnreadMessages() {
        pluginInfo("home_page" to JsonObject(mapOf("enabled" to JsonPrimitive("1"))))
        start()
        waitUntil { runtime().hasSocketConnection }
        backend.agentReply(license, null, "hello")
        waitUntil { state().unreadCount == 1 }

        CymeraChat.open()
        assertTrue(state().isChatOpen)
        assertEquals(ChatView.Home, state().currentView)
        assertEquals(1, events("onOpenChat").size)

        CymeraChat.push("chatOpen")
        assertEquals(ChatView.Chat, state().currentView)
        assertEquals(0, state().unreadCount)
        assertEquals(mapOf("count" to 0), events("onUnRead").last())
        waitUntil { "read-message" to "socket" in serverEvents() }
        assertTrue("open-frame" to "socket" in serverEvents())
        val read = backend.messages(license).single().jsonObject.getValue("read_time").jsonPrimitive.content
        assertFalse(read == "0")
    }

    @Test
    fun closeChatClosesTheWindow() {
        start()
        CymeraChat.openChat()
        CymeraChat.closeChat()
        assertFalse(state().isChatOpen)
        assertEquals(1, events("onCloseChat").size)
    }

    @Test
    fun loginInfoGivesTheUserItsOwnSessionUserInfoReachesTheServerAndClearUserReturnsToTheGuest() {
        start()
        val guest = state().chatUserId
        CymeraChat.setLoginInfo(LoginInfo(userId = "u1", language = "en-US"))
        waitUntil { state().chatUserId != guest && runtime().hasSocketConnection }
        assertEquals("u1", state().loginInfo?.user_id)
        assertEquals("en-US", ChatI18n.languageForState(state()))
        val user = backend.conversation(license, state().chatUserId)
        assertEquals("u1", user.getValue("user_id").jsonPrimitive.content)

        CymeraChat.setUserInfo(mapOf("vip" to 1))
        waitUntil {
            backend.conversation(license, state().chatUserId).getValue("events").jsonArray.any {
                val payload = it.jsonObject.getValue("payload").jsonObject
                it.jsonObject.getValue("event").jsonPrimitive.content == "chat/chat-auto/user/trigger" &&
                    payload["data"]?.jsonPrimitive?.content == """{"vip":"1"}"""
            }
        }

        CymeraChat.clearUser()
        waitUntil { state().chatUserId == guest }
        assertNull(state().loginInfo)
        assertTrue(state().userInfo.isEmpty())
    }

    @Test
    fun sentTextShowsAtOnceReachesTheServerAndIsConfirmedByTheEcho() {
        start()
        waitUntil { runtime().hasSocketConnection }
        CymeraChat.sendTextMessage("hi")
        val local = state().messages.single()
        assertTrue(local.id.startsWith("temp_"))
        assertEquals("1", local.send_type)
        assertEquals(
            mapOf("mid" to local.mid, "msg_type" to "1", "message" to "hi", "c_m_id" to local.c_m_id),
            events("onSendMessage").single()
        )

        waitUntil { !state().messages.single().id.startsWith("temp_") }
        val stored = backend.messages(license).single().jsonObject
        assertEquals(stored.getValue("sequence_id").jsonPrimitive.content, state().messages.single().id)
        assertEquals("hi", stored.getValue("content").jsonObject.getValue("msg").jsonPrimitive.content)
        assertTrue("send-message" to "socket" in serverEvents())
    }

    @Test
    fun agentReplyArrivesRaisesUnreadNotifiesAndAnAssignmentNamesTheAgent() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        waitUntil { runtime().hasSocketConnection }
        val reply = backend.agentReply(license, null, "hello")
        waitUntil { state().unreadCount == 1 }
        val sequenceId = reply.getValue("sequence_id").jsonPrimitive.content
        assertEquals(sequenceId, state().messages.single().id)
        assertEquals(sequenceId, state().lastNoticeMessage?.mid)
        assertEquals(mapOf("mid" to sequenceId, "msg_type" to "1", "message" to "hello"), events("onReceiveMessage").single())
        assertEquals(mapOf("count" to 1), events("onUnRead").single())
        val notifications = context.getSystemService(NotificationManager::class.java)
        assertEquals(1, shadowOf(notifications).allNotifications.size)

        backend.assign(license, null, "9", "Ann", "http://127.0.0.1/a.png")
        waitUntil { state().assignUserInfo.nickname == "Ann" }
        assertEquals(
            mapOf("sys_user_id" to "9", "nickname" to "Ann", "avatar" to "http://127.0.0.1/a.png"),
            events("onQueueAssigned").single()
        )
    }

    @Test
    fun notificationsTurnedOffShowNone() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        waitUntil { runtime().hasSocketConnection }
        CymeraChat.setNotificationStatus(false)
        backend.agentReply(license, null, "hello")
        waitUntil { state().unreadCount == 1 }
        val notifications = context.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun sidebarHeightIsZeroWithoutALauncher() {
        start()
        val heights = mutableListOf<Int>()
        CymeraChat.getSidebarHeight { heights += it }
        assertEquals(listOf(0), heights)
    }

    @Test
    fun trackedUrlIsTheSessionsSourceUrl() {
        CymeraChat.initialize(context, config())
        CymeraChat.trackUrl("https://shop.example/item/1")
        waitUntil { state().chatUserId.isNotEmpty() }
        assertEquals("https://shop.example/item/1", state().lastTrackedUrl)
        val visitor = backend.conversation(license, state().chatUserId)
        assertEquals("https://shop.example/item/1", visitor.getValue("source_url").jsonPrimitive.content)
    }

    @Test
    fun setDemoKeepsTheDataEmitsOnSetDemoAndOpensTheChat() {
        start()
        CymeraChat.setDemo(mapOf("a" to 1))
        assertEquals(mapOf("a" to 1), state().demoData)
        assertEquals(listOf(mapOf("a" to 1)), events("onSetDemo"))
        assertTrue(state().isChatOpen)
        assertEquals(ChatView.Chat, state().currentView)
    }

    @Test
    fun pushRegistersListenersRunsCommandsAndRefusesOtherNames() {
        start()
        val late = mutableListOf<Map<String, Any>>()
        CymeraChat.push("onReady", object : CymeraCallback {
            override fun onEvent(payload: Map<String, Any>) {
                late += payload
            }
        })
        assertEquals(events("onReady"), late)
        CymeraChat.push("onReady", "x")
        CymeraChat.push("showCollection")
        assertTrue(state().showCollection)
        assertThrows(IllegalArgumentException::class.java) { CymeraChat.push("bogus") }
    }
}
