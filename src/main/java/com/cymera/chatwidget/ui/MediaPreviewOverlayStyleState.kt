/*
 * Carries the mask alpha used to style a media preview overlay.
 */
package com.cymera.chatwidget.ui

internal data class MediaPreviewOverlayStyleState(val maskAlpha: Float)
