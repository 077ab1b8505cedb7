/*
 * Holds a message bubble's four corner radii, each in whole dp.
 */
package com.cymera.chatwidget.ui

data class MessageBubbleShapeState(
    val topStartDp: Int,
    val topEndDp: Int,
    val bottomEndDp: Int,
    val bottomStartDp: Int,
)
