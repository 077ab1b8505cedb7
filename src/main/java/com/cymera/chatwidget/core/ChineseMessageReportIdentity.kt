/*
 * Groups four read-only values that a Kotlin data class compares and copies by value.
 */
package com.cymera.chatwidget.core

data class ChineseMessageReportIdentity(
    val userInfoKey: String,
    val token: String,
    val chatUserId: String,
    val epoch: Long,
)
