/*
 * Sends signed form POSTs that create or update a chat user on the server at baseUrl. Each request
 * fetches a fresh CommonRequestFactory from the provider, which turns the body fields into a
 * signed query string. The same map fills both that query and the form body, so the two stay in
 * step. createUser with LoginInfo builds the field map and hands it to the internal createUser,
 * which posts it and parses the reply into a UserSession.
 */
package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.api.LoginInfo
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class UserHttpClient(
    private val baseUrl: String,
    private val commonRequestFactoryProvider: () -> CommonRequestFactory,
    private val callFactory: Call.Factory = OkHttpClient(),
) {
    /**
     * Wraps one fixed factory in a lambda, so every request reuses that instance.
     */
    constructor(
        baseUrl: String,
        commonRequestFactory: CommonRequestFactory,
        callFactory: Call.Factory = OkHttpClient(),
    ) : this(baseUrl, { commonRequestFactory }, callFactory)

    fun createUser(loginInfo: LoginInfo, sourceUrl: String, userInfo: Map<String, Any>): UserSession {
        // A linked map keeps insertion order, so the form fields and the signing input see the
        // same order.
        val params = linkedMapOf<String, String>()
        params["source_url"] = sourceUrl
        params["ua"] = "android"
        params["language"] = loginInfo.language
        params.putIfNotEmpty("user_id", loginInfo.user_id)
        params.putIfNotEmpty("user_name", loginInfo.user_name)
        params.putIfNotEmpty("data", userInfo.toJsonString().base64Encode())
        params.putIfNotEmpty("phone", loginInfo.phone)
        params.putIfNotEmpty("email", loginInfo.email)
        return createUser(
            CreateUserRequestParams(
                params,
                params.toString(),
                loginInfo.user_id,
                if (loginInfo.user_id.isEmpty()) "guest" else "user",
            ),
        )
    }

    fun updateUser(token: String, email: String, chatUserId: String) {
        val body = linkedMapOf(
            "token" to token,
            "email" to email,
            "chat_user_id" to chatUserId,
        )
        // Signing covers exactly the three body fields, so the query must be rebuilt whenever the
        // body changes.
        val query = commonRequestFactoryProvider().withPluginSignQuery(body)
        val url = baseUrl.toHttpUrl().newBuilder().addPathSegments("chat/msg-user/update-user").applyQuery(query).build()
        val formBody = FormBody.Builder()
        for ((key, value) in body) {
            formBody.add(key, value)
        }
        val request = Request.Builder()
            .url(url)
            .post(formBody.build())
            .build()
        // The response is closed without its body being read, and nothing is returned to the
        // caller.
        callFactory.newCall(request).execute().close()
    }

    internal fun createUser(params: CreateUserRequestParams): UserSession {
        val query = commonRequestFactoryProvider().withPluginSignQuery(params.bodyParams)
        val url = baseUrl.toHttpUrl().newBuilder().addPathSegments("chat/msg-user/create-user").applyQuery(query).build()
        val formBody = FormBody.Builder()
        for ((key, value) in params.bodyParams) {
            formBody.add(key, value)
        }
        val request = Request.Builder()
            .url(url)
            .post(formBody.build())
            .build()
        // use closes the response even if parsing throws; a null body raises NullPointerException
        // through the !! operator.
        return callFactory.newCall(request).execute().use { response ->
            response.body!!.string().parseUserSession()
        }
    }
}
