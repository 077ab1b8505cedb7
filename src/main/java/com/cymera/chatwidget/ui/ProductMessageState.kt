package com.cymera.chatwidget.ui

/**
 * 商品消息。
 */
data class ProductMessageState(
    val imageUrl: String,
    val name: String,
    val originalPrice: String,
    val price: String,
    val currencyCode: String,
    val purchaseAddress: String
)
