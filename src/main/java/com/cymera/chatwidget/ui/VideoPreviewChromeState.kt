/*
 * Immutable pair of flags for showing a video preview's poster and loading indicator.
 */
package com.cymera.chatwidget.ui

internal data class VideoPreviewChromeState(
    val showPoster: Boolean,
    val showLoading: Boolean,
)
