/*
 * Shared JSON settings: unknown keys skipped, nulls omitted, defaults written.
 */
package com.cymera.chatwidget.data.serialization

import kotlinx.serialization.json.Json

object CymeraJson {
    val instance: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }
}
