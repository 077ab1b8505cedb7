package com.cymera.chatwidget.domain.model

/**
 * 自定义入口配置
 */
data class CustomEntryConfig(
    val switch: String = "1",
    val type: String = "1",
    val input_value: String = "",
    val entry_url: String = "",
    val chat_url: String = "",
    val id: String = "custom_1"
)
