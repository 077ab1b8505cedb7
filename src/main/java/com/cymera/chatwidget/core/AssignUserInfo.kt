/*
 * Plain value holding avatar, nickname and sys_user_id strings, all defaulting to empty.
 */
package com.cymera.chatwidget.core

data class AssignUserInfo(
    val avatar: String = "",
    val nickname: String = "",
    val sys_user_id: String = "",
)
