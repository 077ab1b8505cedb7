/*
 * Pairs one input icon type with its display size in dp.
 */
package com.cymera.chatwidget.ui

internal data class ChatInputIconState(
    val type: ChatInputIconType,
    val sizeDp: Int
)
