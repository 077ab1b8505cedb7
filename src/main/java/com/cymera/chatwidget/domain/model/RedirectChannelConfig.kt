package com.cymera.chatwidget.domain.model

/**
 * 跳转渠道配置。
 *
 * @property type 渠道类型，默认 `"1"`
 * @property input_value 渠道对应的值
 * @property redirect_url 跳转链接
 */
data class RedirectChannelConfig(
    val type: String = "1",
    val input_value: String = "",
    val redirect_url: String = "",
)
