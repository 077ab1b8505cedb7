package com.cymera.chatwidget.ui

/** Runtime configured horizontal placement for launcher overlays. */
internal enum class LauncherHorizontalAlignment {
    /**
     * Start is used only when widget position is exactly "left".
     */
    Start,
    End,
}
