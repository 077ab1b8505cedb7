/*
 * Loads a config from a script URL in a coroutine, then passes it to initializeConfig, so
 * initialize returns at once and the work lives only as long as the scope.
 */
package com.cymera.chatwidget.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProjectScriptInitializer(
    private val loadConfig: suspend (String) -> CymeraConfig?,
    private val initializeConfig: (CymeraConfig) -> Unit,
    private val scope: CoroutineScope
) {
    fun initialize(scriptUrl: String) {
        scope.launch {
            // A loader exception or a null result is dropped here, so initializeConfig is then
            // never called.
            runCatching { loadConfig(scriptUrl) }.getOrNull()?.let { initializeConfig(it) }
        }
    }
}
