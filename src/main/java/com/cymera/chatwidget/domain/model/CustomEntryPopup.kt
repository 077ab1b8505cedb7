package com.cymera.chatwidget.domain.model

/**
 * 自定义入口弹窗数据
 */
data class CustomEntryPopup(
    val id: String,
    val type: String,
    val content: String
)
