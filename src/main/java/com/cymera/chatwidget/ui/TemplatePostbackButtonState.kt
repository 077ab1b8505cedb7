/*
 * Describes a template button: its label, postback value, type and optional URL.
 */
package com.cymera.chatwidget.ui

data class TemplatePostbackButtonState(
    val text: String,
    val postback: String,
    val btnType: String,
    val url: String?,
)
