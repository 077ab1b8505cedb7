package com.cymera.chatwidget.domain.model

/**
 * 邮件配置
 */
data class EmailConfig(
    val type: String = "1",
    val input_value: String = "",
    val email: String = ""
)
