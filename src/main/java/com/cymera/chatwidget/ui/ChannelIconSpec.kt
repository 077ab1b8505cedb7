/*
 * Bundles what is needed to draw one channel's icon: channel, accessibility text, icon names,
 * colour, sizes and label.
 */
package com.cymera.chatwidget.ui

import androidx.compose.ui.graphics.Color

internal data class ChannelIconSpec(
    val channel: String,
    val contentDescription: String,
    val iconResourceName: String,
    val webIconNames: List<String>,
    val backgroundColor: Color,
    val containerSizeDp: Int,
    val iconSizeDp: Int,
    val text: String,
)
