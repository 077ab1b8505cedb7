package com.cymera.chatwidget.data

import com.cymera.chatwidget.api.CymeraConfig
import com.cymera.chatwidget.api.LoginInfo
import com.cymera.chatwidget.data.local.LocalCacheDataSource
import com.cymera.chatwidget.data.remote.CreateUserRequestParams
import com.cymera.chatwidget.data.remote.RemoteDataSource
import com.cymera.chatwidget.data.remote.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class DefaultCymeraRepositoryTest {
    private val config = CymeraConfig("lic")
    private val created = mutableListOf<CreateUserRequestParams>()
    private val remote = object : RemoteDataSource(config) {
        override fun createUser(params: CreateUserRequestParams): UserSession {
            created += params
            return UserSession(token = "tok${created.size}", is_new_user = "1", chat_user_id = "cu${created.size}")
        }
    }
    private val repository = DefaultCymeraRepository(
        config, LocalCacheDataSource(), remote, currentTimeMillis = { 1_000L }, sleepMillis = {},
    )

    @Test
    fun userSessionIsReusedWhileCreateParamsStayTheSame() {
        val login = LoginInfo(user_id = "42", email = "a@b.c")
        val first = repository.createOrRestoreUser(login, "s", mapOf("k" to "v"))
        assertSame(first, repository.createOrRestoreUser(login, "s", mapOf("k" to "v")))
        assertEquals("tok2", repository.createOrRestoreUser(login, "s", mapOf("k" to "w")).token)
        assertEquals(2, created.size)
    }

    @Test
    fun guestWithCachedTokenIsRestoredWithoutRequest() {
        val first = repository.createOrRestoreUser(null, "s", emptyMap())
        assertEquals("guest", created.single().userType)
        assertEquals(
            UserSession(token = first.token, is_new_user = "0", chat_user_id = "cu1", app_token = "0"),
            repository.createOrRestoreUser(null, "s", emptyMap()),
        )
        assertEquals(1, created.size)
    }
}
