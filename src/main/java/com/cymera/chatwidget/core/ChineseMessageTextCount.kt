/*
 * Holds per-message tallies of Han, hiragana, katakana and effective characters, plus two tendency
 * flags.
 */
package com.cymera.chatwidget.core

internal data class ChineseMessageTextCount(
    val effectiveCount: Int,
    val hanCount: Int,
    val hasKanaTendencySequence: Boolean,
    val hasKatakanaTendencySequence: Boolean,
    val hiraganaCount: Int,
    val katakanaCount: Int,
)
