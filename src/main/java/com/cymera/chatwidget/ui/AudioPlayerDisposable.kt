/*
 * Ends a Compose disposable effect by running the unregister callback first, then releasing the
 * wrapped MediaPlayer.
 */
package com.cymera.chatwidget.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

internal class AudioPlayerDisposable(
    private val unregister: () -> Unit,
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        unregister()
        player.release()
    }
}
