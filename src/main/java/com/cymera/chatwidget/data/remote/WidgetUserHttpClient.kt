/*
 * Reads chat user data from the server at baseUrl through signed GET requests. executeGet adds the
 * common query fields to the caller's parameters and sends headers built from that same query. It
 * then returns the "data" object of the JSON reply. assignInfo returns that object as it is, while
 * pluginQueueStatus turns three of its fields into a PluginQueueStatusData. The factory provider
 * is called once per request.
 */
package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.data.serialization.CymeraJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class WidgetUserHttpClient(
    private val baseUrl: String,
    private val commonRequestFactoryProvider: () -> CommonRequestFactory,
    private val callFactory: Call.Factory = OkHttpClient(),
) {
    constructor(
        baseUrl: String,
        commonRequestFactory: CommonRequestFactory,
        callFactory: Call.Factory = OkHttpClient(),
    ) : this(baseUrl, { commonRequestFactory }, callFactory)

    fun assignInfo(auth: RealtimeAuthParams): JsonObject {
        return executeGet(
            path = "user/assign-info",
            queryParams = linkedMapOf(
                "chat_user_id" to auth.chat_user_id,
                "login_token" to auth.login_token,
            ),
        )
    }

    fun pluginQueueStatus(chatUserId: String): PluginQueueStatusData {
        val data = executeGet(
            path = "user/plugin-queue-status",
            queryParams = linkedMapOf("chat_user_id" to chatUserId),
        )
        // getValue throws NoSuchElementException when a key is missing, and toInt throws
        // NumberFormatException when show_queue or queue_count is not an integer string.
        return PluginQueueStatusData(
            data.getValue("status").jsonPrimitive.content,
            data.getValue("show_queue").jsonPrimitive.content.toInt(),
            data.getValue("queue_count").jsonPrimitive.content.toInt(),
        )
    }

    private fun executeGet(path: String, queryParams: Map<String, String>): JsonObject {
        // The factory is fetched once here, so the query and the sign headers come from the same
        // instance.
        val commonRequestFactory = commonRequestFactoryProvider()
        val query = commonRequestFactory.withCommonQuery(queryParams)
        val url = baseUrl.toHttpUrl().newBuilder().addPathSegments(path).applyQuery(query).build()
        val request = Request.Builder()
            .url(url)
            .get()
            .apply {
                // The headers are derived from the full query, common fields included, so that
                // query must not change after this point.
                commonRequestFactory.externalSignHeaders(query).forEach { (key, value) ->
                    header(key, value)
                }
            }
            .build()
        return callFactory.newCall(request).execute().use { response ->
            val root = CymeraJson.instance.parseToJsonElement(response.body!!.string()).jsonObject
            // A root that lacks "data", or whose "data" is not an object, makes this throw inside
            // use, and the response still closes.
            root.getValue("data").jsonObject
        }
    }
}
