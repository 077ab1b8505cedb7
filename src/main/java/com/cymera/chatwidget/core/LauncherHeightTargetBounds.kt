/*
 * Top and bottom float bounds, visible only within this module.
 */
package com.cymera.chatwidget.core

internal data class LauncherHeightTargetBounds(
    val top: Float,
    val bottom: Float,
)
