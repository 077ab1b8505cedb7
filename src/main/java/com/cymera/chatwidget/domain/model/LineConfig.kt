package com.cymera.chatwidget.domain.model

/**
 * LINE 渠道客服入口配置。
 */
data class LineConfig(
    val liff_url: String = "",
    val bot_url: String = "",
    val qr_code: String = "",
    val type: String = "1",
    val redirect_url: String = "",
    val enable_browse_url: String = "0"
)
