/*
 * Bulletin board settings, off and empty by default, with a hex background color and a string
 * mode.
 */
package com.cymera.chatwidget.domain.model

data class BulletinBoard(
    val enabled: Boolean = false,
    val content: String = "",
    val link: String = "",
    val background_color: String = "#F3C141",
    val enable_link: Boolean = true,
    val board_mode: String = "1",
)
