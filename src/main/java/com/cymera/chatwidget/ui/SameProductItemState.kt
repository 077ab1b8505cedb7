package com.cymera.chatwidget.ui

/**
 * One product of a same-product result; prices are shown as given.
 */
internal data class SameProductItemState(
    val goodsId: String,
    val goodsName: String,
    val goodsLink: String,
    val originalPrice: String,
    val salePrice: String,
    val currencyCode: String,
    val mainImage: String,
)
