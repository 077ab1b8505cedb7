/*
 * Builds the base URLs for the API, message, socket, widget and log hosts from the widget
 * configuration. The API, message and socket URLs come from the Base64-encoded r_o_url setting by
 * rewriting its host prefix, and the widget and log URLs come from widgetHost. Every result except
 * the log URL falls back to PLACEHOLDER_BASE_URL, and results end in a slash so Retrofit accepts
 * them as base URLs.
 */
package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.api.CymeraConfig
import okio.ByteString.Companion.decodeBase64

internal class EndpointResolver(
    private val config: CymeraConfig,
) {
    fun apiBaseUrl(): String = resolve("api")

    fun messageHttpBaseUrl(): String = resolve("msg")

    fun socketUrl(): String = config.setting.r_o_url
        .takeIf(String::isNotBlank)
        ?.let { encoded ->
            encoded.decodeBase64()?.utf8()
                ?.replace(Regex("^http(s)?://app"), "wss://msg-ws")
                ?.withTrailingSlash()
                ?: PLACEHOLDER_BASE_URL
        }
        ?: PLACEHOLDER_BASE_URL

    fun widgetBaseUrl(): String = config.setting.widgetHost
        .takeIf(String::isNotBlank)
        ?.withTrailingSlash()
        ?: PLACEHOLDER_BASE_URL

    /**
     * Returns null instead of a placeholder when widgetHost is blank or is not a key of the map.
     * The slash is added before the lookup, so a host given without one still matches.
     */
    internal fun logBaseUrl(): String? = config.setting.widgetHost
        .takeIf(String::isNotBlank)
        ?.withTrailingSlash()
        ?.let(LOG_HOST_BY_WIDGET_HOST::get)

    private fun resolve(target: String): String = config.setting.r_o_url
        .takeIf(String::isNotBlank)
        ?.let { encoded ->
            encoded.decodeBase64()?.utf8()
                ?.replaceFirst("app", target)
                ?.withTrailingSlash()
                ?: PLACEHOLDER_BASE_URL
        }
        ?: PLACEHOLDER_BASE_URL

    private fun String.withTrailingSlash(): String = if (endsWith("/")) this else "$this/"

    private companion object {
        const val PLACEHOLDER_BASE_URL = "https://example.invalid/"

        private val LOG_HOST_BY_WIDGET_HOST = mapOf(
            "https://widget.chatvendor.example/" to "https://srz.chatvendor.example/",
            "https://widget-pre.chatvendor.example/" to "https://api-pre.chatvendor.example/",
            "https://widget-dev.chatvendor.example/" to "https://api-dev.chatvendor.example/",
            "https://widget-test.chatvendor.example/" to "https://api-test.chatvendor.example/",
            "https://widget-test1.chatvendor.example/" to "https://api-test1.chatvendor.example/",
            "https://widget-test2.chatvendor.example/" to "https://api-test2.chatvendor.example/",
            "https://widget-test3.chatvendor.example/" to "https://api-test3.chatvendor.example/",
            "https://widget-test4.chatvendor.example/" to "https://api-chat.chatvendor.example/",
            "https://widget-test5.chatvendor.example/" to "https://api-test5.chatvendor.example/",
            "https://widget-test6.chatvendor.example/" to "https://api-test6.chatvendor.example/",
        )
    }
}
