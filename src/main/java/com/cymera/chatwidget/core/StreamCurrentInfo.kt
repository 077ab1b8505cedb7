/*
 * Typing progress of a streamed reply: its mid, full text and characters shown so far.
 */
package com.cymera.chatwidget.core

data class StreamCurrentInfo(
    val mid: String = "",
    val msg: String = "",
    val current: Int = 0
)
