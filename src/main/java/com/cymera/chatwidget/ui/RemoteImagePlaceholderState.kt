/*
 * Module-internal flags for a loading indicator and broken-image icon, plus optional text.
 */
package com.cymera.chatwidget.ui

internal data class RemoteImagePlaceholderState(
    val showLoadingIndicator: Boolean,
    val showBrokenImageIcon: Boolean,
    val text: String?,
)
