package com.cymera.chatwidget.domain.model

/**
 * 聊天组件侧边栏配置。
 *
 * @property show 是否展示，默认 false
 * @property visiable 展示时机，默认 "all"
 * @property text 文本
 * @property shrinkMode 收起方式，默认 "sidebar"
 */
data class SidebarConfig(
    val show: Boolean = false,
    val visiable: String = "all",
    val text: String = "",
    val shrinkMode: String = "sidebar",
)
