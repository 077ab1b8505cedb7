/*
 * Keeps at most one registered audio message playing. Each player registers with a pause callback
 * and gets back an unregister function. pauseAllExcept pauses every other player that is playing
 * and calls every other callback, even for players that were already stopped.
 */
package com.cymera.chatwidget.ui

import android.media.MediaPlayer

internal object AudioMessagePlaybackRegistry {
    private val handles = mutableSetOf<Handle>()

    fun register(player: MediaPlayer, onPaused: () -> Unit): () -> Unit {
        val handle = Handle(player, onPaused)
        handles += handle
        return {
            handles -= handle
        }
    }

    fun pauseAllExcept(target: MediaPlayer) {
        handles.forEach { handle ->
            if (handle.player != target) {
                if (handle.player.isPlaying) {
                    handle.player.pause()
                }
                handle.onPaused()
            }
        }
    }

    private data class Handle(
        val player: MediaPlayer,
        val onPaused: () -> Unit,
    )
}
