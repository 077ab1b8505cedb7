package com.cymera.chatwidget.ui

/**
 * sideOffsetDp combines the large icon container size and a fixed gap.
 */
internal data class LauncherUnreadPreviewAnchorState(
    val horizontalAlignment: LauncherHorizontalAlignment,
    val sideOffsetDp: Int,
)
