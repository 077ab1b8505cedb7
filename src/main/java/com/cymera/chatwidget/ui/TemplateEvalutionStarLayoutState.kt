/*
 * Holds the dimensions, in dp, for laying out a row of stars.
 */
package com.cymera.chatwidget.ui

data class TemplateEvalutionStarLayoutState(
    val starCount: Int,
    val starSizeDp: Int,
    val starHeightDp: Int,
    val starGapDp: Int,
    val rowWidthDp: Int,
)
