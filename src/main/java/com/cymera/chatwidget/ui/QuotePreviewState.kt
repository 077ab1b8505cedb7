/*
 * Immutable value holding a quote preview's media type, media URL, tag and text.
 */
package com.cymera.chatwidget.ui

data class QuotePreviewState(
    val mediaType: String,
    val mediaUrl: String,
    val tag: String,
    val text: String,
)
