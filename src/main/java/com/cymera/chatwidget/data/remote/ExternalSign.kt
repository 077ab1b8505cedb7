/*
 * Builds a request signature from the secret followed by the sorted key=value pairs, all joined by
 * &, then hashed with MD5 into 32 lowercase hex characters.
 */
package com.cymera.chatwidget.data.remote

import com.cymera.chatwidget.data.serialization.CymeraJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.security.MessageDigest

internal object ExternalSign {
    fun create(payload: JsonObject, secret: String): String {
        // Keys are sorted so that field order cannot change the hash. With secret s and payload
        // {b:2, a:"x"}, the input is s&a=x&b=2.
        val input = secret + "&" + payload.keys
            .sorted()
            .joinToString("&") { key ->
                val value = payload.getValue(key)
                "$key=${value.toSignValue()}"
            }
        return input.md5()
    }

    /**
     * Strings are signed without their JSON quotes, and arrays and objects are signed as their
     * JSON text.
     */
    private fun JsonElement.toSignValue(): String = when (this) {
        is JsonPrimitive -> content
        else -> CymeraJson.instance.encodeToString(JsonElement.serializer(), this)
    }

    private fun String.md5(): String {
        val digest = MessageDigest.getInstance("MD5").digest(toByteArray())
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
