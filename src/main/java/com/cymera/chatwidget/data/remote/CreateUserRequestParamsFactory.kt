package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.api.CymeraConfig
import com.cymera.chatwidget.api.LoginInfo

/**
 * Builds the create-user form. The guest id is asked for only when there is no user_id, and
 * paramsJson holds no clock values, so equal inputs give equal paramsJson.
 */
internal class CreateUserRequestParamsFactory(
    config: CymeraConfig,
    private val guestIdProvider: () -> String,
    private val localeProvider: () -> String,
) {
    fun create(
        loginInfo: LoginInfo?,
        sourceUrl: String,
        app_token: String,
        ua: String,
        userInfo: Map<String, Any?>,
    ): CreateUserRequestParams {
        val userId = loginInfo?.user_id.orEmpty()
        val isGuest = userId.isEmpty()
        // Insertion order is kept, so the signed query, form body and paramsJson list fields
        // identically.
        val params = linkedMapOf<String, String>()
        params["source_url"] = sourceUrl
        params["ua"] = ua
        params["language"] = loginInfo?.language.orEmpty().ifEmpty { localeProvider() }
        params.putIfNotEmpty("user_id", userId)
        params.putIfNotEmpty("user_name", loginInfo?.user_name.orEmpty())
        params.putIfNotEmpty("data", userInfo.toJsonString().base64Encode())
        params.putIfNotEmpty("phone", loginInfo?.phone.orEmpty())
        params.putIfNotEmpty("email", loginInfo?.email.orEmpty())
        params.putIfNotEmpty("app_token", app_token)
        if (isGuest) {
            params["guest_id"] = guestIdProvider()
        }
        return CreateUserRequestParams(
            bodyParams = params,
            paramsJson = params.toJsonString(),
            userId = userId,
            userType = if (isGuest) "guest" else "user",
        )
    }
}
