/*
 * Describes one star: its score, a selected flag and its icon.
 */
package com.cymera.chatwidget.ui

data class TemplateEvalutionStarState(
    val score: Int,
    val selected: Boolean,
    val icon: String,
)
