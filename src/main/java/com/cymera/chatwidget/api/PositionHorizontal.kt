/*
 * Pair of integer settings, mobile and desktop, both zero by default.
 */
package com.cymera.chatwidget.api

data class PositionHorizontal(
    val mobile: Int = 0,
    val desktop: Int = 0
)
