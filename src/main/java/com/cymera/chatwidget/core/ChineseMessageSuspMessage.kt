/*
 * Holds a creation time, an order number and text as one read-only value.
 */
package com.cymera.chatwidget.core

data class ChineseMessageSuspMessage(
    val createdTime: Long,
    val order: Int,
    val text: String,
)
