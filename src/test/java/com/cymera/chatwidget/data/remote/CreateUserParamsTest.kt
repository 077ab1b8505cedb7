package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.api.CymeraConfig
import com.cymera.chatwidget.api.LoginInfo
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class CreateUserParamsTest {
    private var guestCalls = 0
    private val factory = CreateUserRequestParamsFactory(
        CymeraConfig("lic"),
        guestIdProvider = { guestCalls++; "g-1" },
        localeProvider = { "en-US" },
    )

    @Test
    fun guestGetsGuestIdAndDeviceLanguage() {
        val params = factory.create(null, "app://home", app_token = "", ua = "android", userInfo = emptyMap())
        assertEquals("guest" to "", params.userType to params.userId)
        assertEquals(
            mapOf(
                "source_url" to "app://home", "ua" to "android", "language" to "en-US",
                "data" to Base64.getEncoder().encodeToString("{}".toByteArray()), "guest_id" to "g-1",
            ),
            params.bodyParams,
        )
        assertEquals(1, guestCalls)
    }

    @Test
    fun userParamsSkipGuestIdAndAreDeterministic() {
        val login = LoginInfo(user_id = "42", user_name = "Ann", language = "zh-CN", email = "a@b.c")
        fun create(info: Map<String, Any?>) = factory.create(login, "s", app_token = "at", ua = "ua", userInfo = info)
        val params = create(mapOf("age" to 3, "vip" to true))
        assertEquals("user" to "42", params.userType to params.userId)
        assertEquals(0, guestCalls)
        assertEquals(
            listOf("source_url", "ua", "language", "user_id", "user_name", "data", "email", "app_token"),
            params.bodyParams.keys.toList(),
        )
        assertEquals("zh-CN", params.bodyParams["language"])
        assertEquals("""{"age":"3","vip":true}""", String(Base64.getDecoder().decode(params.bodyParams["data"])))
        assertEquals(params.paramsJson, create(mapOf("age" to 3, "vip" to true)).paramsJson)
        assertNotEquals(params.paramsJson, create(mapOf("age" to 4)).paramsJson)
    }
}
