/*
 * Fetches pages of chat messages over HTTP GET and parses each response body into a list of
 * MessageItem. Both public calls build an ordered parameter map from the auth values and paging
 * inputs, then pass it to executeMessageList. That method gets a CommonRequestFactory from the
 * provider, merges in its common query values, and builds the URL under baseUrl. It adds headers
 * derived from those same merged parameters, runs the call synchronously and parses the body.
 * Because execute() blocks, the calling thread waits for the whole network round trip.
 */
package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.domain.model.MessageItem
import kotlin.io.use
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class ChatMsgListHttpClient(
    private val baseUrl: String,
    private val commonRequestFactoryProvider: () -> CommonRequestFactory,
    private val callFactory: Call.Factory = OkHttpClient()
) {
    /**
     * Wraps a fixed factory in a provider that returns that same instance on every request.
     */
    constructor(
        baseUrl: String,
        commonRequestFactory: CommonRequestFactory,
        callFactory: Call.Factory = OkHttpClient()
    ) : this(baseUrl, { commonRequestFactory }, callFactory)

    fun unreadMsgList(
        auth: RealtimeAuthParams,
        directionType: String,
        sequenceId: String = ""
    ): List<MessageItem> {
        // linkedMapOf keeps insertion order, so the map handed to withCommonQuery lists the keys
        // in the order written here.
        val params = linkedMapOf(
            "login_token" to auth.login_token,
            "chat_user_id" to auth.chat_user_id,
            "direction_type" to directionType
        )
        // The default empty sequenceId leaves sequence_id out of the query entirely rather than
        // sending it blank.
        if (sequenceId.isNotEmpty()) {
            params["sequence_id"] = sequenceId
        }
        return executeMessageList(
            path = "chat/chat-msg/unread-msg-list-v2",
            params = params
        )
    }

    fun recentMsgList(
        auth: RealtimeAuthParams,
        senderType: Int,
        limit: Int,
        directionType: String,
        sequenceId: String = ""
    ): List<MessageItem> {
        val params = linkedMapOf(
            "login_token" to auth.login_token,
            "chat_user_id" to auth.chat_user_id,
            "sender_type" to senderType.toString(),
            "limit" to limit.toString(),
            "direction_type" to directionType
        )
        // As in unreadMsgList, an empty sequenceId omits the key; senderType and limit are sent as
        // their decimal text.
        if (sequenceId.isNotEmpty()) {
            params["sequence_id"] = sequenceId
        }
        return executeMessageList(
            path = "chat/chat-msg/recent-msg-list-v2",
            params = params
        )
    }

    private fun executeMessageList(path: String, params: Map<String, String>): List<MessageItem> {
        // The provider is called once per request, so a factory it returns later is used from the
        // next call on.
        val commonRequestFactory = commonRequestFactoryProvider()
        val signedParams = commonRequestFactory.withCommonQuery(params)
        val url = baseUrl
            .toHttpUrl()
            .newBuilder()
            .addPathSegments(path)
            .applyQuery(signedParams)
            .build()

        val request = Request.Builder()
            .url(url)
            .get()
            .apply {
                // Headers come from the same signedParams used for the query, so headers and URL
                // describe one parameter set; header() replaces any earlier value with the same
                // name.
                commonRequestFactory.externalSignHeaders(signedParams).forEach { (name, value) ->
                    header(name, value)
                }
            }
            .build()

        // use closes the response even when reading or parsing the body throws.
        return callFactory.newCall(request).execute().use { response ->
            response.body!!.string().parseMessageList()
        }
    }
}
