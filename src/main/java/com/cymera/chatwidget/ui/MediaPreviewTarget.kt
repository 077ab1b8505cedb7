/*
 * Names what a preview shows: an image or a video, each by its URL.
 */
package com.cymera.chatwidget.ui

internal sealed interface MediaPreviewTarget {
    val url: String

    data class Image(override val url: String) : MediaPreviewTarget
    data class Video(override val url: String) : MediaPreviewTarget
}
