package com.cymera.chatwidget.data

import com.cymera.chatwidget.data.remote.UserSession

/**
 * Every field has a default, so TokenPad() carries no token or session.
 */
internal data class TokenPad(
    val paramsJson: String = "",
    val token: String = "",
    val session: UserSession? = null,
)
