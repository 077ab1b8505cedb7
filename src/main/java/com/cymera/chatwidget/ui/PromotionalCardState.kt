package com.cymera.chatwidget.ui

/**
 * 折扣类促销卡片。
 */
data class PromotionalCardState(
    val discountPercent: Int,
    val textColor: String,
    val buttonColor: String,
    val imageUrl: String,
    val description: String,
    val buttonText: String,
    val postback: String
)
