package com.cymera.chatwidget.api

import android.content.Context
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import com.cymera.chatwidget.CymeraChatHost
import com.cymera.chatwidget.bridge.SsqCommandBridge
import com.cymera.chatwidget.core.CymeraRuntime
import com.cymera.chatwidget.data.remote.ProjectScriptConfigLoader
import com.cymera.chatwidget.platform.NotificationController
import com.cymera.chatwidget.platform.SoundNoticeController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The widget's entry. Calls made before a runtime exists do nothing. The runtime sits in Compose
 * state, so a host composed before initialize recomposes when it appears.
 */
object CymeraChat {
    private var runtime: CymeraRuntime? by mutableStateOf(null)
    private var bridge: SsqCommandBridge? = null

    fun initialize(context: Context, scriptUrl: String) {
        val appContext = context.applicationContext
        // A script without a license, an HTTP error or an exception leaves everything as it was.
        ProjectScriptInitializer(
            loadConfig = ProjectScriptConfigLoader()::loadConfig,
            initializeConfig = { initialize(appContext, it) },
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        ).initialize(scriptUrl)
    }

    /** Main thread. A previous runtime is disposed first. */
    fun initialize(context: Context, config: CymeraConfig) {
        runtime?.dispose()
        val created = CymeraRuntime(
            context.applicationContext,
            config,
            notificationController = NotificationController(context.applicationContext),
            soundController = SoundNoticeController(context.applicationContext)
        )
        bridge = SsqCommandBridge(created)
        runtime = created
        created.start()
    }

    /** Adds a full-size ComposeView that draws the widget once a runtime exists. */
    fun attach(container: ViewGroup) {
        container.addView(
            ComposeView(container.context).apply { setContent { CymeraChatHost() } },
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    /** Opens the window on Home when the widget's home page is enabled, else on Chat. */
    fun open() {
        runtime?.openLauncherChat("open")
    }

    fun openChat() {
        runtime?.openChatFromCommand()
    }

    fun closeChat() {
        runtime?.closeChat()
    }

    fun setLoginInfo(info: LoginInfo) {
        runtime?.setLoginInfo(info)
    }

    fun setUserInfo(userInfo: Map<String, Any?>) {
        runtime?.setUserInfo(userInfo)
    }

    fun clearUser() {
        runtime?.clearUser()
    }

    fun sendTextMessage(text: String) {
        runtime?.sendTextMessage(text)
    }

    fun showCollection(show: Boolean) {
        runtime?.showCollection(show)
    }

    fun showOffline(show: Boolean) {
        runtime?.showOffline(show)
    }

    fun setNotificationStatus(enabled: Boolean) {
        runtime?.setNotificationStatus(enabled)
    }

    fun hideUpload(types: List<String>) {
        runtime?.hideUpload(types)
    }

    fun hideCloseIcon() {
        runtime?.hideCloseIcon()
    }

    fun openCustomEntry(id: String) {
        runtime?.openCustomEntry(id)
    }

    fun getSidebarHeight(callback: (Int) -> Unit) {
        runtime?.getSidebarHeight(callback)
    }

    fun trackUrl(url: String) {
        runtime?.trackUrl(url)
    }

    fun setDemo(payload: Map<String, Any?>) {
        runtime?.setDemo(payload)
    }

    /** A callback name registers a listener, a command name runs it; other names throw. */
    fun push(command: String, payload: Any? = null) {
        bridge?.push(command, payload)
    }

    internal fun runtime(): CymeraRuntime = checkNotNull(runtime) { "CymeraChat is not initialized." }
}
