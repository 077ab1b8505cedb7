package com.cymera.chatwidget

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cymera.chatwidget.core.CymeraRuntime
import com.cymera.chatwidget.core.CymeraUiState
import com.cymera.chatwidget.testing.StubBackend
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf

/**
 * Runs the widget as a host app does, against one stand-in per test class; each test has its own
 * license, so the stand-in's visitors never mix.
 */
abstract class WidgetTest {
    protected val context: Context = ApplicationProvider.getApplicationContext()
    protected val license = "lic" + UUID.randomUUID().toString().replace("-", "").take(12)
    protected val callbacks = CopyOnWriteArrayList<Pair<String, Map<String, Any>>>()

    protected fun config(mode: String? = null, stand: StubBackend = backend) =
        CymeraConfig(license, CymeraSetting(mode = mode, widgetHost = stand.baseUrl, r_o_url = stand.roUrl))

    protected fun pluginInfo(vararg values: Pair<String, Any>) {
        backend.setPluginInfo(
            license,
            JsonObject(mapOf("show_plugin" to JsonPrimitive("1")) + values.associate { (key, value) ->
                key to (value as? JsonObject ?: JsonPrimitive(value.toString()))
            })
        )
    }

    /** Initializes, listens to every callback the widget emits, and waits for onReady. */
    protected fun start(config: CymeraConfig = config()) {
        callbacks.clear()
        CymeraChat.initialize(context, config)
        listOf("onReady", "onUnRead", "onSendMessage", "onReceiveMessage", "onOpenChat", "onCloseChat", "onQueueAssigned", "onSetDemo")
            .forEach { name ->
                CymeraChat.push(name, object : CymeraCallback {
                    override fun onEvent(payload: Map<String, Any>) {
                        callbacks += name to payload
                    }
                })
            }
        waitUntil { events("onReady").isNotEmpty() }
    }

    protected fun events(name: String) = callbacks.filter { it.first == name }.map { it.second }

    protected fun runtime(): CymeraRuntime = com.cymera.chatwidget.api.CymeraChat.runtime()

    protected fun state(): CymeraUiState = runtime().state.value

    /** Events the stand-in logged for the visitor, e.g. "read-message" to "socket". */
    protected fun serverEvents(chatUserId: String = state().chatUserId): List<Pair<String, String>> =
        backend.conversation(license, chatUserId).getValue("events").jsonArray.map {
            it.jsonObject.getValue("event").jsonPrimitive.content to it.jsonObject.getValue("via").jsonPrimitive.content
        }

    companion object {
        lateinit var backend: StubBackend

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            backend = StubBackend()
            System.setProperty("cymera.oss.endpoint", backend.ossEndpoint)
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() {
            backend.close()
        }

        /** Runs the main looper for a moment of real time, so work on other threads comes back. */
        fun settle() {
            val end = System.currentTimeMillis() + 500
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }

        /** Runs the main looper until [condition] holds; replies from other threads arrive as its tasks. */
        fun waitUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMillis
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "Condition not met within $timeoutMillis ms." }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
    }
}
