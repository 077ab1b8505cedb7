package com.cymera.chatwidget.ui

import androidx.compose.runtime.DisposableEffectResult

import com.cymera.chatwidget.core.CymeraRuntime

/** Clears the launcher sidebar height targets when the launcher leaves composition. */
internal class LauncherDisposeEffect(
    private val runtime: CymeraRuntime,
) : DisposableEffectResult {
    /**
     * Runs when the launcher leaves composition, so no sidebar height targets stay registered.
     */
    override fun dispose() {
        runtime.clearLauncherSidebarHeightTargets()
    }
}
