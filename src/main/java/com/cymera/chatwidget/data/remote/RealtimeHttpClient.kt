/*
 * Issues the realtime service's token, SSE connect and SSE disconnect calls and checks their JSON
 * results. Each public method gets a request description from RealtimeRequestFactory, turns it
 * into an OkHttp request in execute, and runs it through executeSdk and sdkBody. Those reject
 * non-2xx responses and bad result codes. requireNumericSuccess then parses the payload again and
 * accepts only an integer code of 0 or 200.
 */
package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.data.serialization.CymeraJson
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class RealtimeHttpClient(
    private val baseUrl: String,
    private val requestFactory: RealtimeRequestFactory = RealtimeRequestFactory(),
    private val callFactory: Call.Factory = sdkHttpClient,
) {
    fun centrifugoToken(auth: RealtimeAuthParams): CentrifugoTokenData {
        // Missing "data", "token" or "channels" keys throw from getValue as they are, not as
        // SdkRequestException.
        val body = requireNumericSuccess(execute(requestFactory.createCentrifugoTokenRequest(auth)), "Centrifugo token")
        val data = body.getValue("data").jsonObject
        return CentrifugoTokenData(
            token = data.getValue("token").jsonPrimitive.content,
            channels = data.getValue("channels").jsonArray.map { it.jsonPrimitive.content },
        )
    }

    fun sseConnect(auth: RealtimeAuthParams) {
        requireNumericSuccess(execute(requestFactory.createSseConnectRequest(auth)), "SSE connect")
    }

    fun sseDisconnect(auth: RealtimeAuthParams) {
        requireNumericSuccess(execute(requestFactory.createSseDisconnectRequest(auth)), "SSE disconnect")
    }

    /**
     * The request path is added below baseUrl's own path: "/chat/chat-msg/sse-connect" becomes the
     * segments chat, chat-msg and sse-connect. Query values are encoded by addQueryParameter.
     */
    private fun execute(request: RealtimeHttpRequest): String {
        val url = baseUrl.toHttpUrl()
            .newBuilder()
            .addPathSegments(request.path.removePrefix("/"))
            .apply {
                request.query.forEach { (name, value) -> addQueryParameter(name, value) }
            }
            .build()
        val builder = Request.Builder().url(url)
        // header replaces any earlier value with the same name, so a repeated header name keeps
        // its last value.
        request.headers.forEach { (name, value) -> builder.header(name, value) }
        // Only GET and POST are built. A POST with a null body fails in checkNotNull, and any
        // other method fails in error; neither reaches the network.
        val okRequest = when (request.method) {
            "GET" -> builder.get().build()
            "POST" -> builder.post(
                CymeraJson.instance.encodeToString(
                    JsonObject.serializer(),
                    checkNotNull(request.body),
                ).toRequestBody(JSON_MEDIA_TYPE),
            ).build()
            else -> error("Unsupported realtime HTTP method: ${request.method}")
        }
        return callFactory.newCall(okRequest).executeSdk { response ->
            if (!response.isSuccessful) {
                throw IOException("Realtime HTTP request failed with status ${response.code}.")
            }
            response.sdkBody()
        }
    }

    /**
     * A missing code, a string code such as "0", or any other number throws a business
     * SdkRequestException. A non-integer number makes code.int throw instead.
     */
    private fun requireNumericSuccess(payload: String, operation: String): JsonObject {
        val body = CymeraJson.instance.parseToJsonElement(payload).jsonObject
        val code = body["code"] as? JsonPrimitive
        if (code == null || code.isString || code.int !in setOf(0, 200)) {
            throw SdkRequestException("business", "Realtime service operation failed.")
        }
        return body
    }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}
