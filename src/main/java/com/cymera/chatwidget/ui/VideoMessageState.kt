/*
 * Immutable value pairing a video's url with its caption.
 */
package com.cymera.chatwidget.ui

internal data class VideoMessageState(
    val url: String,
    val caption: String,
)
