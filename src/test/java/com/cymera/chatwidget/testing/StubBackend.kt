package com.cymera.chatwidget.testing

import java.io.Closeable
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Test side of the stand-in for the chat backend: runs stubs/server.js (Node.js; `npm ci --prefix stubs`
 * installs socket.io) as its own process on a free loopback port, and calls its operator interface.
 * Point the widget at it with `widgetHost = baseUrl`, `r_o_url = roUrl` and the system property
 * `cymera.oss.endpoint = ossEndpoint`. `chatUserId = null` names the license's last created visitor.
 */
class StubBackend(infoFile: File = File("stubs/widget-info.json")) : Closeable {
    private val process: Process = ProcessBuilder(
        "node", File("stubs/server.js").absolutePath,
        "--port", "0", "--info", infoFile.absolutePath, "--watch-stdin",
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start()

    val port: Int = process.inputStream.bufferedReader().readLine()
        ?.removePrefix("LISTENING ")?.toIntOrNull()
        ?: run {
            process.destroyForcibly()
            error("stubs/server.js did not start (exit ${process.waitFor()}); run npm ci --prefix stubs")
        }

    val baseUrl = "http://127.0.0.1:$port"

    /** Base64 of [baseUrl], the widget's `r_o_url` setting. */
    val roUrl: String = Base64.getEncoder().encodeToString(baseUrl.toByteArray())

    val ossEndpoint = "$baseUrl/oss"

    /** Stores an agent message and pushes it as `receive-message`; returns the stored message. */
    fun agentReply(
        license: String,
        chatUserId: String?,
        text: String,
        msgType: String = "1",
        senderName: String? = null,
        senderAvatar: String? = null,
    ): JsonObject = call("POST", "reply", buildJsonObject {
        put("license", license)
        chatUserId?.let { put("chat_user_id", it) }
        put("text", text)
        put("msg_type", msgType)
        senderName?.let { put("sender_name", it) }
        senderAvatar?.let { put("sender_avatar", it) }
    }).jsonObject

    /** Stores the assignment and pushes it as `sdk-receive-notice`; returns the notice. */
    fun assign(
        license: String,
        chatUserId: String?,
        sysUserId: String,
        nickname: String,
        avatar: String,
        noticeType: Int = 1,
    ): JsonObject = call("POST", "assign", buildJsonObject {
        put("license", license)
        chatUserId?.let { put("chat_user_id", it) }
        put("sys_user_id", sysUserId)
        put("nickname", nickname)
        put("avatar", avatar)
        put("notice_type", noticeType)
    }).jsonObject

    fun setPluginInfo(license: String, data: JsonObject) {
        call("PUT", "plugin-info?license=$license", data)
    }

    /** Messages of a conversation in sequence order, as the stand-in stored them. */
    fun messages(license: String, chatUserId: String? = null): JsonArray =
        call("GET", "messages?${query(license, chatUserId)}").jsonObject.getValue("messages").jsonArray

    /** The visitor's fields, assignment, queue status, messages and logged `events`. */
    fun conversation(license: String, chatUserId: String? = null): JsonObject =
        call("GET", "conversation?${query(license, chatUserId)}").jsonObject

    /** Bytes of an upload, by the path of the URL the widget kept (its https scheme is not served). */
    fun uploadedFile(url: String): ByteArray? {
        val request = Request.Builder().url(baseUrl + url.toHttpUrl().encodedPath).build()
        return http.newCall(request).execute().use { if (it.code == 200) it.body!!.bytes() else null }
    }

    override fun close() {
        process.destroy()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
    }

    private fun query(license: String, chatUserId: String?) =
        "license=$license" + (chatUserId?.let { "&chat_user_id=$it" } ?: "")

    private fun call(method: String, path: String, body: JsonObject? = null): JsonElement {
        val request = Request.Builder().url("$baseUrl/_operator/$path")
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .build()
        val root = http.newCall(request).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
        check(root.getValue("code").jsonPrimitive.int == 0) { "stand-in operator $method $path: $root" }
        return root.getValue("data")
    }

    private companion object {
        val http = OkHttpClient()
    }
}
