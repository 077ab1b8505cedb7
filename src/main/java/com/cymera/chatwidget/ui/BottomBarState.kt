package com.cymera.chatwidget.ui

/**
 * 底部品牌栏显示状态。
 */
internal data class BottomBarState(
    val visible: Boolean,
    val showAccountEntry: Boolean,
    val showBrandEntry: Boolean,
    val showDivider: Boolean,
    val brandText: String,
    val brandUrl: String
)
