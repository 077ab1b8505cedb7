package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.api.CymeraConfig
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private const val COMMON_REQUEST_SIGN_SECRET = "YOUR_PLUGIN_SIGN_SECRET"

/**
 * Values read once per request: the cached token and project id, and the request time.
 */
data class CommonRequestRuntimeContext(
    val token: String = "",
    val projectId: String = "",
    val requestTimeMillis: Long = System.currentTimeMillis(),
)

/**
 * Adds the common query keys to a request and signs them. Built per request, so it always carries
 * the latest token and project id.
 */
class CommonRequestFactory(
    private val config: CymeraConfig,
    private val context: CommonRequestRuntimeContext,
) {
    /**
     * The given params come first, in their order, followed by the common keys they don't already
     * hold.
     */
    fun withCommonQuery(params: Map<String, String> = emptyMap()): Map<String, String> =
        LinkedHashMap(params).apply {
            putIfAbsent("plugin_id", config.license)
            putIfAbsent("env", config.setting.mode)
            putIfAbsent("token", context.token)
            putIfAbsent("project_id", context.projectId)
            putIfAbsent("timestamp", context.requestTimeMillis.toString())
        }

    /**
     * The common query plus "sign" over it; the same params also go out as the request body.
     */
    fun withPluginSignQuery(params: Map<String, String>): Map<String, String> {
        val query = withCommonQuery(params)
        return query + ("sign" to ExternalSign.create(JsonObject(query.mapValues { JsonPrimitive(it.value) }), COMMON_REQUEST_SIGN_SECRET))
    }

    fun externalSignHeaders(query: Map<String, String>): Map<String, String> =
        mapOf("external-sign" to ExternalSign.create(JsonObject(query.mapValues { JsonPrimitive(it.value) }), COMMON_REQUEST_SIGN_SECRET))
}
