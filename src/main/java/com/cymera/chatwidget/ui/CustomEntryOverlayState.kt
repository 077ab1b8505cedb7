package com.cymera.chatwidget.ui

/**
 * Only one of imageUrl and text is filled in, as chosen by isImage.
 */
internal data class CustomEntryOverlayState(
    val isImage: Boolean,
    val imageUrl: String,
    val text: String
)
