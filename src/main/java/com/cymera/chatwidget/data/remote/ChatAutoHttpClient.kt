/*
 * Sends form-encoded POSTs to two chat-auto trigger endpoints under baseUrl, with the login token
 * and chat user id as query parameters. Each call runs synchronously on the calling thread and
 * closes the response without reading it.
 */
package com.cymera.chatwidget.data.remote

import okhttp3.Call
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class ChatAutoHttpClient(
    private val baseUrl: String,
    private val callFactory: Call.Factory = OkHttpClient(),
) {
    fun trigger(auth: RealtimeAuthParams, triggerType: String, source: String, flowId: String, data: String) {
        // toHttpUrl throws IllegalArgumentException if baseUrl is not a valid http or https URL.
        val url = baseUrl.toHttpUrl().newBuilder()
            .addPathSegments("chat/chat-auto/trigger")
            .addQueryParameter("login_token", auth.login_token)
            .addQueryParameter("chat_user_id", auth.chat_user_id)
            .build()
        val form = FormBody.Builder()
            .add("trigger_type", triggerType)
            .add("source", source)
            .addIfNotEmpty("flow_id", flowId)
            .addIfNotEmpty("data", data)
            .build()
        // execute blocks and throws IOException on network failure.
        callFactory.newCall(Request.Builder().url(url).post(form).build()).execute().close()
    }

    /**
     * is_new_user is always sent, even when empty.
     */
    fun userTrigger(auth: RealtimeAuthParams, flowId: String, data: String, isNewUser: String) {
        val url = baseUrl.toHttpUrl().newBuilder()
            .addPathSegments("chat/chat-auto/user/trigger")
            .addQueryParameter("login_token", auth.login_token)
            .addQueryParameter("chat_user_id", auth.chat_user_id)
            .build()
        val form = FormBody.Builder()
            .addIfNotEmpty("flow_id", flowId)
            .addIfNotEmpty("data", data)
            .add("is_new_user", isNewUser)
            .build()
        callFactory.newCall(Request.Builder().url(url).post(form).build()).execute().close()
    }
}
