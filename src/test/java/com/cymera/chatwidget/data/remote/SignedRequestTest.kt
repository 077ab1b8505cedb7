package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.api.CymeraConfig
import com.cymera.chatwidget.api.CymeraSetting
import com.cymera.chatwidget.domain.model.MessageItem
import java.io.IOException
import java.security.MessageDigest
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class SignedRequestTest {
    private val factory = CommonRequestFactory(
        CymeraConfig("lic", CymeraSetting(mode = "sandbox")),
        CommonRequestRuntimeContext(token = "tk", projectId = "p1", requestTimeMillis = 42),
    )

    /** Records the request and fails the call, so no network is used. */
    private class Capture : Call.Factory {
        lateinit var request: Request
        override fun newCall(request: Request): Call {
            this.request = request
            throw IOException("captured")
        }
    }

    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun externalSignHashesSortedPairs() {
        val payload = buildJsonObject {
            put("b", 1)
            put("a", "x")
            put("c", buildJsonArray { add(JsonPrimitive(1)) })
        }
        assertEquals(md5("s&a=x&b=1&c=[1]"), ExternalSign.create(payload, "s"))
    }

    @Test
    fun pluginInfoGetCarriesCommonQueryAndExternalSignHeader() {
        val capture = Capture()
        assertThrows(IOException::class.java) {
            PluginInfoHttpClient("http://127.0.0.1:1/", factory, capture).execute()
        }
        val url = capture.request.url
        assertEquals("/plugin/info", url.encodedPath)
        val query = url.queryParameterNames.associateWith { url.queryParameter(it)!! }
        assertEquals(
            mapOf("plugin_id" to "lic", "env" to "sandbox", "token" to "tk", "project_id" to "p1", "timestamp" to "42"),
            query,
        )
        assertEquals(
            factory.externalSignHeaders(query)["external-sign"],
            capture.request.header("external-sign"),
        )
    }

    @Test
    fun signedPostSignsParamsAndPostsThemUnsigned() {
        val capture = Capture()
        assertThrows(IOException::class.java) {
            UserHttpClient("http://127.0.0.1:1/", factory, capture).updateUser("tk", "a@b.c", "u1")
        }
        val url = capture.request.url
        val params = mapOf("token" to "tk", "email" to "a@b.c", "chat_user_id" to "u1")
        val signed = factory.withPluginSignQuery(params)
        assertEquals(listOf("token", "email", "chat_user_id", "plugin_id", "env", "project_id", "timestamp", "sign"), url.queryParameterNames.toList())
        assertEquals(signed["sign"], url.queryParameter("sign"))
        // The sign is the external-sign rule over the common query, and it changes with any param.
        assertEquals(factory.externalSignHeaders(factory.withCommonQuery(params))["external-sign"], signed["sign"])
        assertFalse(signed["sign"] == factory.withPluginSignQuery(params + ("email" to "x@b.c"))["sign"])
        val form = capture.request.body as FormBody
        assertEquals(params, (0 until form.size).associate { form.name(it) to form.value(it) })
    }

    @Test
    fun sendMessageRequestIsSignedFlatBody() {
        val message = MessageItem(id = "t", send_type = "1", msg_type = "1", message = "hi", mid = "t", created_time = 1, c_m_id = "c1")
        val context = SendMessageQuestionContext(buildJsonArray { add(JsonPrimitive("b")) }, "q1")
        val request = ChatMsgSendMessageHttpRequestFactory()
            .create(RealtimeAuthParams("lt", "u1"), message, "pc0", "2.0.0", context)
        assertEquals("/chat/chat-msg/send-message", request.path)
        assertEquals(
            listOf("login_token", "chat_user_id", "ref", "room_type", "msg_type", "message", "client_expand_info", "branches", "question_id"),
            request.body.keys.toList(),
        )
        assertEquals("c1", request.body.getValue("client_expand_info").jsonObject.getValue("c_m_id").jsonPrimitive.content)
        assertEquals(ExternalSign.create(request.body, "YOUR_SEND_MESSAGE_REQUEST_SECRET"), request.headers["external-sign"])
        val postback = ChatMsgSendMessageHttpRequestFactory()
            .create(RealtimeAuthParams("lt", "u1"), message.copy(msg_type = "5"), "pc0", "2.0.0", context)
        assertFalse(postback.body.containsKey("branches"))
    }
}
