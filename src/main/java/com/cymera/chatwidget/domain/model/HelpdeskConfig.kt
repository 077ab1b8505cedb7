package com.cymera.chatwidget.domain.model

/**
 * 帮助中心配置
 */
data class HelpdeskConfig(
    val switch: String = "0",
    val id: String = "",
    val title: String = "帮助中心",
    val url: String = ""
)
