/*
 * Sends one load log event to the client/log/log endpoint and reports whether the server accepted
 * it. execute builds a JSON payload, encodes it with webSwapObjectBase64 and posts it as form
 * fields. The same fields, passed through withPluginSignQuery, become the URL query. The request
 * runs synchronously on the calling thread through callFactory.
 */
package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.data.serialization.CymeraJson
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * v2 log/log upload.
 */
class SdkLoadLogHttpClient(
    private val baseUrl: String,
    private val pluginId: String,
    private val commonRequestFactoryProvider: () -> CommonRequestFactory,
    private val callFactory: Call.Factory = OkHttpClient(),
) {
    /**
     * Wraps a fixed factory in a provider. The primary constructor calls its provider on every
     * execute, so a different factory can be supplied each time.
     */
    constructor(
        baseUrl: String,
        pluginId: String,
        commonRequestFactory: CommonRequestFactory,
        callFactory: Call.Factory = OkHttpClient(),
    ) : this(
        baseUrl = baseUrl,
        pluginId = pluginId,
        commonRequestFactoryProvider = { commonRequestFactory },
        callFactory = callFactory,
    )

    fun execute(
        timestamp: String,
        sdkVersion: String,
    ): Boolean {
        val dataJson =
            buildJsonObject {
                put("plugin_id", pluginId)
                put("type", "native_sdk_same_day_load")
                put("version", sdkVersion)
                put(
                    "log_data",
                    buildJsonObject {
                        put("platform", "android")
                        put("timestamp", timestamp)
                        put("generation", "v2")
                    },
                )
            }.toString()
        val form =
            mapOf(
                "log_type" to "CHAT_LOAD",
                "data" to dataJson.webSwapObjectBase64(),
                "base_encode" to "1",
            )
        // The signed map only feeds the query string, while the body carries the unsigned form, so
        // both are built from the same form map.
        val signed = commonRequestFactoryProvider().withPluginSignQuery(form)
        val httpUrl =
            baseUrl.toHttpUrl().newBuilder()
                .addPathSegments("client/log/log")
                .applyQuery(signed)
                .build()
        val body =
            okhttp3.FormBody.Builder().apply {
                form.forEach { (key, value) -> add(key, value) }
            }.build()
        val request = Request.Builder().url(httpUrl).post(body).build()
        // The HTTP status is not read, and success depends only on the JSON code being a numeric
        // 0. A missing body, non-JSON text or an absent code throws instead of returning false.
        callFactory.newCall(request).execute().use { response ->
            val code =
                CymeraJson.instance.parseToJsonElement(response.body!!.string())
                    .jsonObject
                    .getValue("code")
                    .jsonPrimitive
            return !code.isString && code.intOrNull == 0
        }
    }
}
