/*
 * Turns a message into a signed, authenticated HTTP POST and maps the reply back onto that
 * message. The request factory merges the auth fields and ref with the event factory's data into
 * one JSON body. It signs that same object into the external-sign header. The client resolves the
 * spec's path against its base URL, sends the body with every header, and passes the raw reply to
 * ChatMsgSendMessageEventResponseParser.
 */
package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.data.serialization.CymeraJson
import com.cymera.chatwidget.domain.model.MessageItem
import java.security.NoSuchAlgorithmException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private const val POSTBACK_MSG_TYPE: String = "5"

private const val SEND_MESSAGE_PATH: String = "/chat/chat-msg/send-message"

private const val SEND_MESSAGE_REF: String = "chat-plugin"

/**
 * Key passed with the body to ExternalSign.create; changing it changes every external-sign header.
 */
private const val SEND_MESSAGE_REQUEST_SECRET: String = "YOUR_SEND_MESSAGE_REQUEST_SECRET"

/**
 * The body is the auth fields and ref followed by the flat send-message data; the same object is
 * the signed payload.
 */
class ChatMsgSendMessageHttpRequestFactory {
    @Throws(NoSuchAlgorithmException::class)
    fun create(
        auth: RealtimeAuthParams,
        message: MessageItem,
        clientType: String,
        clientVersion: String,
        questionContext: SendMessageQuestionContext? = null,
    ): ChatMsgSendMessageHttpRequest {
        // Auth fields go in first and the data keys after. The JSON object keeps that insertion
        // order when encoded, and no data key shown reuses an auth key name.
        val body = buildJsonObject {
            put("login_token", auth.login_token)
            put("chat_user_id", auth.chat_user_id)
            put("ref", SEND_MESSAGE_REF)
            ChatMsgSendMessageEventFactory.createData(message, clientType, clientVersion, questionContext)
                .forEach { (key, value) -> put(key, value) }
        }
        // Body and sign payload are the same object, so the signed JSON is exactly the JSON that
        // gets sent.
        return ChatMsgSendMessageHttpRequest(
            path = SEND_MESSAGE_PATH,
            body = body,
            externalSignPayload = body,
            headers = mapOf(
                "Content-Type" to "application/json",
                "external-sign" to ExternalSign.create(body, SEND_MESSAGE_REQUEST_SECRET),
            ),
        )
    }
}

class ChatMsgSendMessageHttpClient(
    private val baseUrl: String,
    private val requestFactory: ChatMsgSendMessageHttpRequestFactory = ChatMsgSendMessageHttpRequestFactory(),
    private val callFactory: Call.Factory = OkHttpClient(),
) {
    /**
     * Build an OkHttp request for the authenticated `send-message` HTTP API.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun createSendMessageRequest(
        auth: RealtimeAuthParams,
        message: MessageItem,
        clientType: String,
        clientVersion: String,
        questionContext: SendMessageQuestionContext? = null,
    ): Request {
        val requestSpec = requestFactory.create(
            auth = auth,
            message = message,
            clientType = clientType,
            clientVersion = clientVersion,
            questionContext = questionContext,
        )
        val url = baseUrl.toHttpUrl().newBuilder()
            .addPathSegments(requestSpec.path.removePrefix("/"))
            .build()
        val requestBody = CymeraJson.instance
            .encodeToString(JsonObject.serializer(), requestSpec.body)
            .toRequestBody(JSON_MEDIA_TYPE)
        // Each spec header is set with header(), which replaces any earlier value under the same
        // name.
        return Request.Builder()
            .url(url)
            .post(requestBody).let { builder ->
                requestSpec.headers.entries.fold(builder) { currentBuilder, header ->
                    currentBuilder.header(header.key, header.value)
                }
            }
            .build()
    }

    /**
     * Execute the `send-message` request and extract the merged message result.
     */
    fun executeSendMessage(
        auth: RealtimeAuthParams,
        message: MessageItem,
        clientType: String,
        clientVersion: String,
        questionContext: SendMessageQuestionContext? = null,
    ): MessageItem {
        val request = createSendMessageRequest(
            auth = auth,
            message = message,
            clientType = clientType,
            clientVersion = clientVersion,
            questionContext = questionContext,
        )
        // The call blocks the calling thread, and use closes the response once parsing returns or
        // throws. The body is parsed whatever the status code, and parse throws if a required
        // field is absent.
        callFactory.newCall(request).execute().use { response ->
            return ChatMsgSendMessageEventResponseParser.parse(
                responseBody = response.body!!.string(),
                localMessage = message,
            )
        }
    }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}
