package com.cymera.chatwidget.data.remote

import java.security.NoSuchAlgorithmException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val REALTIME_REQUEST_SECRET = "YOUR_EXTERNAL_SIGN_SECRET"

/**
 * Each request is a signed POST of the auth fields.
 */
internal class RealtimeRequestFactory {
    @Throws(NoSuchAlgorithmException::class)
    fun createCentrifugoTokenRequest(auth: RealtimeAuthParams): RealtimeHttpRequest =
        create("/chat/chat-msg/centrifugo-token", auth)

    @Throws(NoSuchAlgorithmException::class)
    fun createSseConnectRequest(auth: RealtimeAuthParams): RealtimeHttpRequest =
        create("/chat/chat-msg/sse-connect", auth)

    @Throws(NoSuchAlgorithmException::class)
    fun createSseDisconnectRequest(auth: RealtimeAuthParams): RealtimeHttpRequest =
        create("/chat/chat-msg/sse-disconnect", auth)

    private fun create(path: String, auth: RealtimeAuthParams): RealtimeHttpRequest {
        val body = buildJsonObject {
            put("login_token", auth.login_token)
            put("chat_user_id", auth.chat_user_id)
        }
        return RealtimeHttpRequest(
            method = "POST",
            path = path,
            headers = mapOf(
                "Content-Type" to "application/json",
                "external-sign" to ExternalSign.create(body, REALTIME_REQUEST_SECRET),
            ),
            body = body,
        )
    }
}
