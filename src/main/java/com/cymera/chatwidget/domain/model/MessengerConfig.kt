package com.cymera.chatwidget.domain.model

/**
 * Messenger 跳转配置。
 *
 * @property type 跳转类型，默认 `"1"`
 * @property input_value 对应值
 * @property redirect_url 跳转链接
 */
data class MessengerConfig(
    val type: String = "1",
    val input_value: String = "",
    val redirect_url: String = "",
)
