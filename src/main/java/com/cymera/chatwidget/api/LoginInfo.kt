/*
 * Login record with snake-case fields where only user_id must be given; every other field defaults
 * to an empty string, list or map.
 */
package com.cymera.chatwidget.api

data class LoginInfo(
    val user_id: String,
    val user_name: String = "",
    val language: String = "",
    val phone: String = "",
    val email: String = "",
    val description: String = "",
    val label_names: List<String> = emptyList(),
    val custom_fields_ext: Map<String, Any?> = emptyMap()
)
