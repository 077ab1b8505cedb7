package com.cymera.chatwidget.ui

/**
 * Same-product search result: the tip line and the products found.
 */
internal data class SameProductMessageState(
    val tip: String,
    val items: List<SameProductItemState>,
)
