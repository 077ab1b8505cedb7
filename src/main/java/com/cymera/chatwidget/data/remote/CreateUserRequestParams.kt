package com.cymera.chatwidget.data.remote

/**
 * bodyParams is signed and posted; paramsJson is compared with the last create to reuse its
 * session; a userType other than "user" is a guest.
 */
internal data class CreateUserRequestParams(
    val bodyParams: Map<String, String>,
    val paramsJson: String,
    val userId: String,
    val userType: String,
)
