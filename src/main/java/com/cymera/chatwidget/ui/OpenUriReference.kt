/*
 * Opens a URL string through a Compose UriHandler wherever a (String) -> Unit is expected.
 */
package com.cymera.chatwidget.ui

import androidx.compose.ui.platform.UriHandler

internal class OpenUriReference(
    private val uriHandler: UriHandler,
) : (String) -> Unit {
    override fun invoke(url: String) {
        uriHandler.openUri(url)
    }
}
