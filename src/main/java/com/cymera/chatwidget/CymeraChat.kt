/*
 * Exposes the chat widget's controls as a stateless singleton whose methods each make one call to
 * the api-package object of the same name, so callers work only with this package's config and
 * login types. Conversion happens in private extension functions: the config and login info are
 * rebuilt field by field, push payloads are chosen by their runtime type, and setDemo narrows its
 * payload to a map.
 */
package com.cymera.chatwidget

import android.content.Context
import android.view.ViewGroup
import com.cymera.chatwidget.api.ChatMode
import com.cymera.chatwidget.api.PositionHorizontal
import com.cymera.chatwidget.api.CymeraChat as ApiCymeraChat

/**
 * Every call forwards to the api CymeraChat, converting this package's model types to their
 * api counterparts first.
 */
object CymeraChat {
    fun initialize(context: Context, scriptUrl: String) {
        ApiCymeraChat.initialize(context, scriptUrl)
    }

    fun initialize(context: Context, config: CymeraConfig) {
        // The config is rebuilt by toApiConfig, so nullable settings arrive at the api layer
        // already filled with defaults.
        ApiCymeraChat.initialize(context, config.toApiConfig())
    }

    fun attach(container: ViewGroup) {
        ApiCymeraChat.attach(container)
    }

    fun open() {
        ApiCymeraChat.open()
    }

    fun openChat() {
        ApiCymeraChat.openChat()
    }

    fun closeChat() {
        ApiCymeraChat.closeChat()
    }

    fun setLoginInfo(loginInfo: LoginInfo) {
        ApiCymeraChat.setLoginInfo(loginInfo.toApiLoginInfo())
    }

    fun setUserInfo(userInfo: Map<String, Any?>) {
        ApiCymeraChat.setUserInfo(userInfo)
    }

    fun clearUser() {
        ApiCymeraChat.clearUser()
    }

    fun sendTextMessage(text: String) {
        ApiCymeraChat.sendTextMessage(text)
    }

    fun showCollection(show: Boolean) {
        ApiCymeraChat.showCollection(show)
    }

    fun showOffline(show: Boolean) {
        ApiCymeraChat.showOffline(show)
    }

    fun setNotificationStatus(enabled: Boolean) {
        ApiCymeraChat.setNotificationStatus(enabled)
    }

    fun hideUpload(types: Set<String>) {
        // The list follows the set's iteration order and can hold no duplicate types.
        ApiCymeraChat.hideUpload(types.toList())
    }

    fun hideCloseIcon() {
        ApiCymeraChat.hideCloseIcon()
    }

    fun openCustomEntry(id: String) {
        ApiCymeraChat.openCustomEntry(id)
    }

    fun getSidebarHeight(callback: (Int) -> Unit) {
        ApiCymeraChat.getSidebarHeight(callback)
    }

    fun trackUrl(url: String) {
        ApiCymeraChat.trackUrl(url)
    }

    fun setDemo(payload: Any?) {
        // A payload that is not a map, such as a plain String or null, reaches the api layer as an
        // empty map.
        ApiCymeraChat.setDemo(payload.asPayloadMap())
    }

    fun push(command: String) {
        ApiCymeraChat.push(command)
    }

    /**
     * LoginInfo and CymeraCallback payloads are converted to api types; any other value
     * passes through unchanged.
     */
    fun push(command: String, payload: Any?) {
        ApiCymeraChat.push(command, payload.toApiPayload())
    }

    /**
     * A null mode becomes "chat" and other null strings become "". overTime is sent as its string
     * form, e.g. 30 gives "30". positionHorizontal's offsets are read as whole numbers, and a
     * null or non-numeric one gives 0.
     */
    private fun CymeraConfig.toApiConfig(): com.cymera.chatwidget.api.CymeraConfig {
        // Flags, isCustomized and widgetHost are copied unchanged. For offsets, "16" gives 16,
        // while "16px" or " 16" gives 0, because toIntOrNull accepts only an optional sign and
        // digits.
        return com.cymera.chatwidget.api.CymeraConfig(
            license = license,
            setting = com.cymera.chatwidget.api.CymeraSetting(
                mode = setting.mode ?: ChatMode.Chat.value,
                hideIcon = setting.hideIcon,
                initMobileScreen = setting.initMobileScreen.orEmpty(),
                flowId = setting.flowId.orEmpty(),
                flowRef = setting.flowRef.orEmpty(),
                overTime = setting.overTime?.toString().orEmpty(),
                r_o_url = setting.r_o_url.orEmpty(),
                showNotification = setting.showNotification,
                positionHorizontal = PositionHorizontal(
                    mobile = setting.positionHorizontal.mobile?.toIntOrNull() ?: 0,
                    desktop = setting.positionHorizontal.desktop?.toIntOrNull() ?: 0
                ),
                isCustomized = setting.isCustomized,
                widgetHost = setting.widgetHost
            )
        )
    }

    private fun LoginInfo.toApiLoginInfo(): com.cymera.chatwidget.api.LoginInfo {
        // Each field maps one to one onto its snake_case counterpart, with no defaults or checks
        // applied.
        return com.cymera.chatwidget.api.LoginInfo(
            user_id = userId,
            user_name = userName,
            language = language,
            phone = phone,
            email = email,
            description = description,
            label_names = labelNames,
            custom_fields_ext = customFieldsExt
        )
    }

    private fun Any?.toApiPayload(): Any? {
        // LoginInfo is matched first. A CymeraCallback gets a new api callback on every call, and
        // that callback passes each event on to the original's onEvent. Because the wrapper is new
        // each time, two pushes of the same callback reach the api layer as different objects.
        return when (this) {
            is LoginInfo -> toApiLoginInfo()
            is CymeraCallback -> com.cymera.chatwidget.api.CymeraCallback { event ->
                onEvent(event)
            }
            else -> this
        }
    }

    // Anything that is not a map is sent as an empty payload.
    @Suppress("UNCHECKED_CAST")
    private fun Any?.asPayloadMap(): Map<String, Any?> =
        (this as? Map<String, Any?>) ?: emptyMap()
}
