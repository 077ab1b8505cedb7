/*
 * Sends chat events as JSON POST requests over OkHttp, one method per event type. Each execute
 * method builds that event's data object; createRequest hands it with the auth params to
 * ChatMsgEventRequestFactory for the path, body and headers, then joins the path onto baseUrl and
 * wraps it all in an OkHttp Request. Calls run synchronously through callFactory, so each execute
 * method blocks the calling thread and lets network IOExceptions propagate. No mutable state is
 * kept between calls.
 */
package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.data.serialization.CymeraJson
import com.cymera.chatwidget.domain.model.MessageItem

import java.security.NoSuchAlgorithmException

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Any Call.Factory can be supplied; the default builds a new OkHttpClient for each instance, so
 * instances share no connection pool unless one is passed in.
 */
class ChatMsgEventHttpClient(
    private val baseUrl: String,
    private val requestFactory: ChatMsgEventRequestFactory = ChatMsgEventRequestFactory(),
    private val callFactory: Call.Factory = OkHttpClient(),
) {
    /**
     * NoSuchAlgorithmException is declared because requestFactory.create declares it; toHttpUrl
     * throws IllegalArgumentException if baseUrl is not a valid http or https URL.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun createRequest(
        event: ChatRealtimeEvent,
        auth: RealtimeAuthParams,
        data: JsonObject,
    ): Request {
        val request = requestFactory.create(event, auth, data)
        // The factory's path starts with a slash; stripping it lets addPathSegments append it
        // below baseUrl's own path, so a base path /api yields /api/chat/chat-msg/event.
        val url = baseUrl.toHttpUrl()
            .newBuilder()
            .addPathSegments(request.path.removePrefix("/"))
            .build()

        // The body is the same payload object the factory passed to ExternalSign.create, encoded
        // here as JSON text.
        val body = CymeraJson.instance.encodeToString(request.body)
            .toRequestBody(JSON_MEDIA_TYPE)

        return Request.Builder()
            .url(url)
            .post(body)
            .apply {
                // header() replaces any earlier value for a name, so each factory header is set
                // once.
                request.headers.forEach { (name, value) -> header(name, value) }
            }
            .build()
    }

    @Throws(NoSuchAlgorithmException::class)
    fun createSendMessageRequest(
        auth: RealtimeAuthParams,
        message: MessageItem,
        clientType: String,
        clientVersion: String,
        questionContext: SendMessageQuestionContext? = null,
    ): Request {
        // Only the data object differs from the other events; it comes from
        // ChatMsgSendMessageEventFactory, and the Request is returned without being executed.
        return createRequest(
            event = ChatRealtimeEvent.SendMessage,
            auth = auth,
            data = ChatMsgSendMessageEventFactory.createData(
                message = message,
                clientType = clientType,
                clientVersion = clientVersion,
                questionContext = questionContext,
            ),
        )
    }

    fun executeSendMessage(
        auth: RealtimeAuthParams,
        message: MessageItem,
        clientType: String,
        clientVersion: String,
        questionContext: SendMessageQuestionContext? = null,
    ): MessageItem {
        // The use block closes the response even if parsing throws, and the return inside it exits
        // the method. The body text goes to the parser with the sent message whatever the HTTP
        // status; body!! throws NullPointerException if there is no body.
        callFactory.newCall(
            createSendMessageRequest(auth, message, clientType, clientVersion, questionContext),
        ).execute().use { response ->
            return ChatMsgSendMessageEventResponseParser.parse(response.body!!.string(), message)
        }
    }

    fun executeReadMessage(
        auth: RealtimeAuthParams,
        flowId: String,
        sequenceId: String = "",
    ) {
        // Keys with empty values are left out rather than sent empty: flowId "f1" with the default
        // sequenceId "" gives data {"room_type":6,"flow_id":"f1"}.
        val request = createRequest(
            event = ChatRealtimeEvent.ReadMessage,
            auth = auth,
            data = buildJsonObject {
                put("room_type", ROOM_TYPE)
                if (flowId.isNotEmpty()) {
                    put("flow_id", flowId)
                }
                if (sequenceId.isNotEmpty()) {
                    put("sequence_id", sequenceId)
                }
            },
        )
        // The response is closed unread; only exceptions from execute() reach the caller, not HTTP
        // error statuses.
        callFactory.newCall(request).execute().close()
    }

    fun executeOpenFrame(
        auth: RealtimeAuthParams,
        flowId: String,
    ) {
        val request = createRequest(
            event = ChatRealtimeEvent.OpenFrame,
            auth = auth,
            data = buildJsonObject {
                put("room_type", ROOM_TYPE)
                if (flowId.isNotEmpty()) {
                    put("flow_id", flowId)
                }
            },
        )
        callFactory.newCall(request).execute().close()
    }

    fun executeHumanService(auth: RealtimeAuthParams) {
        val request = createRequest(
            event = ChatRealtimeEvent.HumanService,
            auth = auth,
            data = buildJsonObject {
                put("room_type", ROOM_TYPE)
            },
        )
        callFactory.newCall(request).execute().close()
    }

    fun executeStreamStop(
        auth: RealtimeAuthParams,
        sequenceId: String,
    ) {
        val request = createRequest(
            event = ChatRealtimeEvent.StreamStop,
            auth = auth,
            data = buildJsonObject {
                // Unlike the other events here, stream stop sends no room_type, and it repeats
                // chat_user_id inside data besides the top-level copy the factory adds.
                put("sequence_id", sequenceId)
                put("chat_user_id", auth.chat_user_id)
            },
        )
        callFactory.newCall(request).execute().close()
    }

    fun executeLike(
        auth: RealtimeAuthParams,
        sequenceId: String,
        flowId: String,
        likeResult: String,
        postback: String,
        clientMessageId: String,
        clientType: String,
        clientVersion: String,
    ) {
        val request = createRequest(
            event = ChatRealtimeEvent.Like,
            auth = auth,
            data = buildJsonObject {
                put("room_type", ROOM_TYPE)
                put("sequence_id", sequenceId)
                put("flow_id", flowId)
                put("like_result", likeResult)
                put("postback", postback)
                // client_expand_info nests the client message id, type and version under c_m_id,
                // c_t and c_v, the same shape the evaluation event sends.
                put("client_expand_info", buildJsonObject {
                    put("c_m_id", clientMessageId)
                    put("c_t", clientType)
                    put("c_v", clientVersion)
                })
            },
        )
        callFactory.newCall(request).execute().close()
    }

    fun executeEvalution(
        auth: RealtimeAuthParams,
        sessionId: String,
        sequenceId: String,
        flowId: String,
        stepLogId: String,
        score: Int,
        comment: String,
        inviteEvaluationId: String,
        inviteEvaluationOrderId: String,
        clientMessageId: String,
        clientType: String,
        clientVersion: String,
    ): Int? {
        val request = createRequest(
            event = ChatRealtimeEvent.Evalution,
            auth = auth,
            data = buildJsonObject {
                put("room_type", ROOM_TYPE)
                put("session_id", sessionId)
                put("sequence_id", sequenceId)
                put("flow_id", flowId)
                put("step_log_id", stepLogId)
                put("score", score)
                put("comment", comment)
                put("invite_evaluation_id", inviteEvaluationId)
                put("invite_evaluation_order_id", inviteEvaluationOrderId)
                put("client_expand_info", buildJsonObject {
                    put("c_m_id", clientMessageId)
                    put("c_t", clientType)
                    put("c_v", clientVersion)
                })
            },
        )
        // The body is read as text and parsed for an error code, with the same
        // NullPointerException on a missing body as the send call.
        callFactory.newCall(request).execute().use { response ->
            return evalutionErrorCode(response.body!!.string())
        }
    }

    // Reads data.error_code from the response; null when absent or when the response is an array.
    private fun evalutionErrorCode(responseBody: String): Int? {
        val root = CymeraJson.instance.parseToJsonElement(responseBody)
        if (root is JsonArray) return null
        // parseToJsonElement throws on malformed text and jsonObject throws if the root or data is
        // a primitive or null; intOrNull gives null for a non-integer code, so
        // {"data":{"error_code":0}} yields 0 while {"data":{}} yields null.
        return root.jsonObject["data"]
            ?.jsonObject
            ?.get("error_code")
            ?.jsonPrimitive
            ?.intOrNull
    }

    private companion object {
        /**
         * Sent as room_type by the read, open-frame, human-service, like and evaluation requests.
         */
        private const val ROOM_TYPE = 6

        val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}
