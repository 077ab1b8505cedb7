/*
 * Holds five defaulted strings; type and send_page_link store digits as text.
 */
package com.cymera.chatwidget.domain.model

data class WhatsappConfig(
    val type: String = "1",
    val input_value: String = "",
    val redirect_url: String = "",
    val send_page_link: String = "0",
    val prolusion: String = ""
)
