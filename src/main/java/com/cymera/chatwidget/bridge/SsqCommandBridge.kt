/*
 * Routes string-named commands with loosely typed payloads to CymeraRuntime. A callback event name
 * registers its payload only when the payload is a CymeraCallback; any other payload is ignored.
 * Any other name must be a known command. Its payload is then coerced by the private converters,
 * which fall back to empty or default values when the payload has the wrong type.
 */
package com.cymera.chatwidget.bridge

import com.cymera.chatwidget.api.LoginInfo
import com.cymera.chatwidget.api.CymeraCallback
import com.cymera.chatwidget.core.CymeraRuntime

class SsqCommandBridge(private val runtime: CymeraRuntime) {
    fun push(command: String, payload: Any? = null) {
        if (runtime.callbacks.isCallback(command)) {
            if (payload is CymeraCallback) runtime.callbacks.register(command, payload)
            return
        }
        require(command in EventNames.commands) { "Unknown command: $command" }
        when (command) {
            "setLoginInfo" -> runtime.setLoginInfo(payload.toLoginInfo())
            "setUserInfo" -> runtime.setUserInfo(payload.toPayloadMap())
            "setDemo" -> runtime.setDemo(payload.toPayloadMap())
            "clearUser" -> runtime.clearUser()
            "chatOpen" -> runtime.openChatFromCommand()
            "chatClose" -> runtime.closeChat()
            "setNotificationStatus" -> runtime.setNotificationStatus(payload as? Boolean ?: true)
            "trackUrl" -> runtime.trackUrl(payload as? String ?: "")
            "showCollection" -> runtime.showCollection(payload as? Boolean ?: true)
            "showOffline" -> runtime.showOffline(payload as? Boolean ?: true)
            "sendTextMessage" -> runtime.sendTextMessage(payload as? String ?: "")
            "hideUpload" -> runtime.hideUpload(payload.toStringList())
            "hideCloseIcon" -> runtime.hideCloseIcon()
            "openCustomEntry" -> runtime.openCustomEntry(payload.toCustomEntryId())
            "getSidebarHeight" -> runtime.getSidebarHeight(payload.toSidebarHeightCallback())
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun Any?.toPayloadMap(): Map<String, Any?> = this as? Map<String, Any?> ?: emptyMap()

    /**
     * Iterables and arrays keep the string form of each non-null element, so listOf("a", null, 3)
     * becomes ["a", "3"]. A single String becomes a one-item list.
     */
    private fun Any?.toStringList(): List<String> = when (this) {
        is Iterable<*> -> mapNotNull { it?.toString() }
        is Array<*> -> mapNotNull { it?.toString() }
        is String -> listOf(this)
        else -> emptyList()
    }

    private fun Any?.toCustomEntryId(): String = when (this) {
        is String -> this
        is Map<*, *> -> this["id"]?.toString().orEmpty()
        else -> ""
    }

    /**
     * Unlike the other converters, this one has no default: the payload must already be an (Int)
     * -> Unit.
     */
    private fun Any?.toSidebarHeightCallback(): (Int) -> Unit {
        @Suppress("UNCHECKED_CAST")
        return this as (Int) -> Unit
    }

    @Suppress("UNCHECKED_CAST")
    private fun Any?.toLoginInfo(): LoginInfo {
        // An existing LoginInfo passes through unchanged. Any other value is read as a map, and a
        // non-map yields all-empty fields.
        if (this is LoginInfo) return this
        val payload = toPayloadMap()
        return LoginInfo(
            user_id = payload["user_id"]?.toString() ?: payload["userId"]?.toString().orEmpty(),
            user_name = payload["user_name"] as? String ?: "",
            language = payload["language"] as? String ?: "",
            phone = payload["phone"] as? String ?: "",
            email = payload["email"] as? String ?: "",
            description = payload["description"] as? String ?: "",
            label_names = payload["label_names"] as? List<String> ?: emptyList(),
            custom_fields_ext = payload["custom_fields_ext"] as? Map<String, Any?> ?: emptyMap(),
        )
    }
}
