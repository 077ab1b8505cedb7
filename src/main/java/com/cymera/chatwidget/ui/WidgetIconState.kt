/*
 * Pairs a widget icon type with a size in dp.
 */
package com.cymera.chatwidget.ui

internal data class WidgetIconState(
    val type: WidgetIconType,
    val sizeDp: Int,
)
