/*
 * Bundles a bulletin board's text, link, colour, marquee and click options into one immutable
 * value.
 */
package com.cymera.chatwidget.ui

/**
 * As a data class, copy() changes single fields and equals() compares all twelve.
 */
internal data class BulletinBoardState(
    val visible: Boolean,
    val content: String,
    val link: String,
    val backgroundColor: String,
    val isMarquee: Boolean,
    val canOpenModal: Boolean,
    val canJumpOnBoardClick: Boolean,
    val canGotoLink: Boolean,
    val isBoardClickable: Boolean,
    val marqueeDurationSeconds: Int,
    val modalTitle: String,
    val gotoText: String,
)
