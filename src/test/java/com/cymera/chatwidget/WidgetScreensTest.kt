package com.cymera.chatwidget

import android.os.Looper
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cymera.chatwidget.core.ChatView
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test per screen job: the widget as CymeraChat.attach shows it. */
@RunWith(RobolectricTestRunner::class)
class WidgetScreensTest : WidgetTest() {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** Chat integration in English with a home page, started and attached to the activity. */
    private fun show(vararg info: Pair<String, Any>) {
        pluginInfo(
            "language" to "en-US",
            "show_effect" to JsonObject(mapOf("type" to JsonPrimitive("2"))),
            "home_page" to JsonObject(mapOf("enabled" to JsonPrimitive("1"), "title" to JsonPrimitive("Welcome to the desk"))),
            *info,
        )
        start()
        val container = FrameLayout(compose.activity)
        compose.activity.setContentView(container)
        CymeraChat.attach(container)
        compose.waitForIdle()
    }

    @Test
    fun theLauncherShowsAndItsTapOpensTheWindow() {
        show("window_name" to "Stand-in Desk")
        compose.onNodeWithContentDescription("chat").performClick()
        compose.onNodeWithText("Welcome to the desk").assertIsDisplayed()
        assertTrue(state().isChatOpen)
        assertEquals(ChatView.Home, state().currentView)
    }

    @Test
    fun theHomePageShowsTheWidgetInfoAndAChannelTapEmitsItsCallback() {
        show("window_name" to "Stand-in Desk", "show_whatsapp" to "1")
        val opened = mutableListOf<Map<String, Any>>()
        CymeraChat.push("onOpenWhatsapp", object : CymeraCallback {
            override fun onEvent(payload: Map<String, Any>) {
                opened += payload
            }
        })
        CymeraChat.open()
        // The brand line and the reception card's title.
        compose.onAllNodesWithText("Stand-in Desk").assertCountEquals(2)
        compose.onNodeWithText("Welcome to the desk").assertIsDisplayed()
        compose.onNodeWithText("Whatsapp").performClick()
        assertEquals(1, opened.size)
        compose.onNodeWithText("Tap to chat").performClick()
        assertEquals(ChatView.Chat, state().currentView)
    }

    @Test
    fun aCustomEntryPopupOpensAndCloses() {
        show(
            "show_custom_config" to """[{"switch":"1","type":"1","input_value":"Call us at 123","entry_url":"","chat_url":"","id":"custom_1"}]""",
        )
        // The window is closed; the popup opens it.
        CymeraChat.openCustomEntry("custom_1")
        compose.onNodeWithText("Call us at 123").assertIsDisplayed()
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Call us at 123").assertDoesNotExist()
        assertNull(state().customEntryPopup)
    }

    @Test
    fun aReceivedMessageShowsTheUnreadCardWhoseTapOpensTheChat() {
        show("auto_frame" to JsonObject(mapOf("icon_popup" to JsonPrimitive("1"), "icon_popup_type" to JsonPrimitive("0"))))
        waitUntil { runtime().hasSocketConnection }
        // With icon_popup_type "0" the card keeps the first reply; a notice (8) never replaces it.
        listOf("1" to "Need any help?", "1" to "We are here", "8" to "Agent joined").forEachIndexed { i, (type, text) ->
            backend.agentReply(license, null, text, msgType = type)
            waitUntil { state().unreadCount == i + 1 }
        }
        compose.onNodeWithText("We are here").assertDoesNotExist()
        compose.onNodeWithText("Agent joined").assertDoesNotExist()
        compose.onNodeWithText("Need any help?").performClick()
        assertTrue(state().isChatOpen)
        assertEquals(ChatView.Chat, state().currentView)
        // Once read, the next reply is on the card again.
        CymeraChat.closeChat()
        backend.agentReply(license, null, "Anything else?")
        waitUntil { state().unreadCount == 1 }
        compose.onNodeWithText("Anything else?").assertIsDisplayed()
    }

    @Test
    fun aToastShowsAtTheTopOfTheWindowAndGoes() {
        show()
        CymeraChat.open()
        runtime().addToast("success", "Details saved")
        compose.onNodeWithText("Details saved").assertIsDisplayed()
        compose.onNodeWithText("✓").assertIsDisplayed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        compose.onNodeWithText("Details saved").assertDoesNotExist()
    }
}
