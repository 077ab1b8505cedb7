package com.cymera.chatwidget.ui

/**
 * 单品卡片样式快照。
 */
data class ProductCardStyleState(
    val radiusDp: Int,
    val paddingVerticalDp: Int,
    val paddingHorizontalDp: Int,
    val mainHeightDp: Int,
    val imageSizeDp: Int,
    val imageRadiusDp: Int,
    val imageMarginEndDp: Int,
    val nameTextSizeSp: Int,
    val nameLineHeightSp: Int,
    val priceTextSizeSp: Int,
    val priceLineHeightSp: Int,
    val buttonMarginTopDp: Int,
    val buttonPaddingDp: Int,
    val buttonRadiusDp: Int,
    val buttonTextSizeSp: Int,
    val priceColorArgb: Long
)
