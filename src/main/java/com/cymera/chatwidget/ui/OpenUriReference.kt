package com.cymera.chatwidget.ui

import androidx.compose.ui.platform.UriHandler

/**
 * Adapts a UriHandler to a plain (String) -> Unit callback.
 */
internal class OpenUriReference(
    private val receiver: UriHandler,
) : (String) -> Unit {
    override fun invoke(url: String) {
        receiver.openUri(url)
    }
}
