package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.domain.model.WidgetInfo
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class PluginInfoHttpClient(
    private val baseUrl: String,
    private val commonRequestFactoryProvider: () -> CommonRequestFactory,
    private val callFactory: Call.Factory = OkHttpClient(),
) {
    /**
     * Wraps a fixed factory so that every request reuses the same instance.
     */
    constructor(
        baseUrl: String,
        commonRequestFactory: CommonRequestFactory,
        callFactory: Call.Factory = OkHttpClient(),
    ) : this(
        baseUrl = baseUrl,
        commonRequestFactoryProvider = { commonRequestFactory },
        callFactory = callFactory,
    )

    fun execute(): WidgetInfo = executeResult().widgetInfo

    internal fun executeResult(): PluginInfoResult {
        // The provider is called again on each request, so every call builds a fresh common query.
        val factory = commonRequestFactoryProvider()
        val commonQuery = factory.withCommonQuery()
        val url = baseUrl.toHttpUrl().newBuilder().addPathSegments("plugin/info").applyQuery(commonQuery).build()

        val request = Request.Builder()
            .url(url)
            .get()
            .apply {
                // Sign headers are built from the same query that went into the URL, so the two
                // stay consistent.
                factory.externalSignHeaders(commonQuery).forEach { (key, value) ->
                    header(key, value)
                }
            }
            .build()

        // The body is read in full before use closes it. A missing body throws instead of
        // returning.
        callFactory.newCall(request).execute().use { response ->
            return response.body!!.string().parsePluginInfoResult(commonQuery.getValue("env"))
        }
    }
}
