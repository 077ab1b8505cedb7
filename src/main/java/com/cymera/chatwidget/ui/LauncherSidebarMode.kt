package com.cymera.chatwidget.ui

/** Runtime shrink mode selected by launcher configuration. */
internal enum class LauncherSidebarMode {
    /**
     * Any shrinkMode other than "sidebar" or "single_icon" maps to None.
     */
    None,
    Sidebar,
    SingleIcon,
}
