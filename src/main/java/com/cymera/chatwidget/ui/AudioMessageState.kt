/*
 * Describes an audio message by URL and duration in seconds, defaulting to zero.
 */
package com.cymera.chatwidget.ui

internal data class AudioMessageState(
    val url: String,
    val durationSeconds: Int = 0,
)
