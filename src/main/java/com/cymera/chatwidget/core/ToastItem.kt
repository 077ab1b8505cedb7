/*
 * Plain data holder pairing a toast's id and type with its text.
 */
package com.cymera.chatwidget.core

data class ToastItem(
    val id: String,
    val type: String,
    val text: String,
)
