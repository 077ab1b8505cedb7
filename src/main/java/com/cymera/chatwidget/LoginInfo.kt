/*
 * Holds a user's login details; every field defaults to an empty string, map or list, so
 * LoginInfo() with no arguments is valid.
 */
package com.cymera.chatwidget

data class LoginInfo(
    val userId: String = "",
    val userName: String = "",
    val language: String = "",
    val phone: String = "",
    val email: String = "",
    val description: String = "",
    val userInfo: Map<String, Any?> = emptyMap(),
    val labelNames: List<String> = emptyList(),
    val customFieldsExt: Map<String, Any?> = emptyMap()
)
