/*
 * Bundles a preview's tag, extra, text and failure flag as one comparable value.
 */
package com.cymera.chatwidget.ui

data class MessagePreviewState(
    val tag: String,
    val extra: String,
    val text: String,
    val isFail: Boolean,
)
