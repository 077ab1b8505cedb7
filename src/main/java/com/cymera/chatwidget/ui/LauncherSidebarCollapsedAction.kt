package com.cymera.chatwidget.ui

/** Effective tap behavior for a collapsed native launcher sidebar pill. */
internal enum class LauncherSidebarCollapsedAction {
    /**
     * Expand wins whenever the sidebar has external channels to reveal.
     */
    Expand,
    OpenChat,
}
