/*
 * Holds four defaulted string settings, so construction needs no arguments.
 */
package com.cymera.chatwidget.domain.model

data class TelegramConfig(
    val type: String = "1",
    val input_value: String = "",
    val redirect_url: String = "",
    val link_params: String = ""
)
