package com.cymera.chatwidget.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import com.cymera.chatwidget.CymeraCallback
import com.cymera.chatwidget.CymeraChat
import com.cymera.chatwidget.WidgetTest.Companion.settle
import com.cymera.chatwidget.WidgetTest.Companion.waitUntil
import com.cymera.chatwidget.bridge.EventNames
import com.cymera.chatwidget.testing.StubBackend
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import com.cymera.chatwidget.api.CymeraChat as ApiCymeraChat

/**
 * Runs ExampleActivity under Robolectric against the stand-in, prints what happened and saves
 * pictures of the screen to target/example-*.png:
 * `mvn -B -o test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {
    @Test
    fun run() = StubBackend().use { backend ->
        System.setProperty("cymera.oss.endpoint", backend.ossEndpoint)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, Intent().putExtra("widgetHost", backend.baseUrl))
            .setup().get()
        var ready = false
        EventNames.callbackEvents.forEach { name ->
            CymeraChat.push(name, object : CymeraCallback {
                override fun onEvent(payload: Map<String, Any>) {
                    if (name == "onReady") ready = true
                    println("[example] callback $name $payload")
                }
            })
        }
        val state = { ApiCymeraChat.runtime().state.value }
        waitUntil { ready && ApiCymeraChat.runtime().hasSocketConnection }
        val container = activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as ViewGroup
        println("[example] attached views: ${container.childCount}, window: ${state().widgetInfo.window_name}, visitor: ${state().chatUserId}, socket joined")

        CymeraChat.sendTextMessage("Hello from the example app")
        waitUntil { state().messages.none { it.id.startsWith("temp_") } }
        backend.agentReply("example", null, "Hi! How can I help?", senderName = "Ann")
        waitUntil { state().messages.size == 2 }
        println("[example] unread: ${state().unreadCount}")
        saveScreen(activity, "launcher")
        CymeraChat.openChat()
        println("[example] open: ${state().isChatOpen}, view: ${state().currentView}, unread: ${state().unreadCount}")
        state().messages.forEach { println("[example] message ${it.id} from ${it.send_type}: ${it.message}") }
        println("[example] stand-in stored: ${backend.messages("example").size} messages")
        saveScreen(activity, "chat")
        assertTrue(state().messages.size == 2)
    }

    private fun saveScreen(activity: Activity, name: String) {
        settle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/example-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[example] picture of the screen: ${file.absolutePath}")
    }
}
