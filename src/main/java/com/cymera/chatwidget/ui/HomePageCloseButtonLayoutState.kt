/*
 * Holds the home close button's touch size and its padding, all in dp.
 */
package com.cymera.chatwidget.ui

internal data class HomePageCloseButtonLayoutState(
    val touchSizeDp: Int,
    val topPaddingDp: Int,
    val endPaddingDp: Int
)
