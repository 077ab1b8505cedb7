/*
 * Shows the ui-layer chat host for the api runtime, and renders nothing when getting that runtime
 * throws or yields null.
 */
package com.cymera.chatwidget

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun CymeraChatHost(modifier: Modifier = Modifier) {
    val runtime = runCatching {
        com.cymera.chatwidget.api.CymeraChat.runtime()
    }.getOrNull() ?: return

    com.cymera.chatwidget.ui.CymeraChatHost(
        runtime = runtime,
        modifier = modifier
    )
}
