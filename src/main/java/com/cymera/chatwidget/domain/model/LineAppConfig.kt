package com.cymera.chatwidget.domain.model

/**
 * LINE 应用配置
 */
data class LineAppConfig(
    val input_value: String = "",
    val redirect_url: String = "",
    val switch: String = "0",
    val type: String = "1"
)
