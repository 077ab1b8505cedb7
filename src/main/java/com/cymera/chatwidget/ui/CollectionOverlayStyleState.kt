/*
 * Style values for the collection form overlay. Sizes and radii are in dp and colors are ARGB
 * ints, while the mobile width limit is a percentage of the container.
 */
package com.cymera.chatwidget.ui

/**
 * Every field must be passed except closeTopMarginDp, which falls back to 16 dp when it is left
 * out.
 */
data class CollectionOverlayStyleState(
    val formMaxWidthDp: Int,
    /**
     * 手机端弹窗最大宽度占容器宽度的百分比。
     */
    val mobileMaxWidthPercent: Int,
    val formPaddingTopDp: Int,
    val formPaddingHorizontalDp: Int,
    val formPaddingBottomDp: Int,
    val formRadiusDp: Int,
    val formBorderColorArgb: Int,
    val fieldHeightDp: Int,
    val fieldRadiusDp: Int,
    val fieldNormalBackgroundArgb: Int,
    val fieldErrorBackgroundArgb: Int,
    val fieldFocusBorderColorArgb: Int,
    val errorTextColorArgb: Int,
    val footerTopMarginDp: Int,
    val footerTopPaddingDp: Int,
    val submitRadiusDp: Int,
    val closeSizeDp: Int,
    val closeTopMarginDp: Int = 16,
)
