/*
 * Describes the chat window's layout: its height fraction, four corner radii in dp and shadow
 * elevation.
 */
package com.cymera.chatwidget.ui

/**
 * The corner fields run clockwise, starting from top-start.
 */
data class ChatWindowLayoutState(
    val heightFraction: Float,
    val topStartCornerDp: Int,
    val topEndCornerDp: Int,
    val bottomEndCornerDp: Int,
    val bottomStartCornerDp: Int,
    val shadowElevationDp: Int,
)
