/*
 * Holds two string settings; both default to empty, so arguments are optional.
 */
package com.cymera.chatwidget.domain.model

data class WeixinConfig(
    val input_value: String = "",
    val kf_url: String = ""
)
