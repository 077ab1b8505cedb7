/*
 * Holds the shared HTTP plumbing for the remote layer. sdkHttpClient sets 30-second timeouts and
 * does not retry failed connections. executeSdk runs a call and turns non-2xx statuses into "http"
 * errors and unexpected parsing errors into "decode" errors. sdkBody, called inside that block,
 * checks the numeric "code" field of the JSON result.
 */
package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.data.serialization.CymeraJson
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Response

internal val sdkHttpClient: OkHttpClient = OkHttpClient.Builder()
    .callTimeout(30, SECONDS)
    .connectTimeout(30, SECONDS)
    .readTimeout(30, SECONDS)
    .retryOnConnectionFailure(false)
    .build()

/**
 * The response is closed by use on every path. IOExceptions, including SdkRequestException, and
 * cancellations pass through unchanged; any other exception from block is wrapped as "decode".
 */
internal inline fun <T> Call.executeSdk(block: (Response) -> T): T {
    execute().use { response ->
        if (!response.isSuccessful) {
            throw SdkRequestException("http", "HTTP request failed.", httpStatus = response.code)
        }
        return try {
            block(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            throw SdkRequestException("decode", "Invalid service response.", e)
        }
    }
}

internal fun Response.sdkBody(allowRawJsonArray: Boolean = false): String {
    // A missing body becomes an empty string. Parsing that throws, and executeSdk reports it as a
    // decode error.
    val payload = body?.string().orEmpty()
    val parsed = CymeraJson.instance.parseToJsonElement(payload)
    if (allowRawJsonArray && parsed is JsonArray) {
        return payload
    }
    val body = parsed as? JsonObject
        ?: throw IllegalArgumentException("Invalid service response envelope.")
    // The code is read as a double, so 0 and 0.0 both count as zero. Quoted codes are rejected.
    val code = (body["code"] as? JsonPrimitive)
        ?.takeIf { !it.isString }
        ?.content
        ?.toDoubleOrNull()
        ?: throw IllegalArgumentException("Invalid service result code.")
    // The path must match exactly. A code of 200 passes on "/chat/chat-msg/event" but raises a
    // business error on any other path.
    val successCodes = if (request.url.encodedPath in RAW_SUCCESS_CODE_PATHS) setOf(0.0, 200.0) else setOf(0.0)
    if (code !in successCodes) {
        throw SdkRequestException("business", "Service operation failed.")
    }
    return payload
}

private val RAW_SUCCESS_CODE_PATHS = setOf(
    "/chat/chat-msg/event",
    "/chat/chat-msg/centrifugo-token",
    "/chat/chat-msg/sse-connect",
    "/chat/chat-msg/sse-disconnect",
)
