package com.cymera.chatwidget.ui

/** Which target should currently drive launcher height reporting. */
internal enum class LauncherHeightTargetMode {
    /**
     * Reported only while the launcher is visible; hidden launchers report no height.
     */
    None,
    Sidebar,
    IconColumn,
}
