/*
 * Describes one introduction field, including its icon and whether it spans several lines.
 */
package com.cymera.chatwidget.ui

internal data class IntroductionFieldState(
    val id: String,
    val value: String,
    val icon: String,
    val multiline: Boolean
)
