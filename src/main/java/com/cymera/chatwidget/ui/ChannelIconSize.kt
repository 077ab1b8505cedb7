/*
 * Fixed icon size presets, each pairing the circular container's diameter in dp with the default
 * glyph size drawn inside it.
 */
package com.cymera.chatwidget.ui

enum class ChannelIconSize(
    val containerSizeDp: Int,
    val iconSizeDp: Int,
) {
    Large(containerSizeDp = 52, iconSizeDp = 36),
    Medium(containerSizeDp = 48, iconSizeDp = 28),
    Small(containerSizeDp = 36, iconSizeDp = 22),
    ExtraSmall(containerSizeDp = 30, iconSizeDp = 16),
    HeaderCollapsed(containerSizeDp = 12, iconSizeDp = 8),
    HeaderExpanded(containerSizeDp = 24, iconSizeDp = 14),
}
