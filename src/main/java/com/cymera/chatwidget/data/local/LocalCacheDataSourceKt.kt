@file:JvmName("LocalCacheDataSourceKt")

package com.cymera.chatwidget.data.local

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * An empty userId drops its segment. For example, plugin "p1" gives
 * "cymera_p_p1_chat_user_id".
 */
internal fun chatUserIdKey(pluginId: String, userId: String): String {
    return if (userId.isEmpty()) {
        "cymera_p_${pluginId}_chat_user_id"
    } else {
        "cymera_p_${pluginId}_${userId}_chat_user_id"
    }
}

/**
 * Shared by every LocalCacheDataSource so record merges cannot interleave.
 */
internal val userRecordWriteLock = Any()

/**
 * Map entries with null keys are dropped. Types not listed are stored as their toString text.
 */
internal fun Any?.toUserRecordJsonElement(): JsonElement = when (this) {
    null -> JsonNull
    is Boolean -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is String -> JsonPrimitive(this)
    is Map<*, *> -> JsonObject(
        entries.mapNotNull { (key, value) -> key?.toString()?.let { it to value.toUserRecordJsonElement() } }.toMap(),
    )
    is Iterable<*> -> JsonArray(map { it.toUserRecordJsonElement() })
    is Array<*> -> JsonArray(map { it.toUserRecordJsonElement() })
    else -> JsonPrimitive(toString())
}

/**
 * Empty strings, JsonNull, empty objects and arrays holding only such values count as unset.
 */
internal fun JsonElement.hasUserRecordValue(): Boolean {
    return when (this) {
        is JsonArray -> isNotEmpty() && any { it.hasUserRecordValue() }
        is JsonObject -> isNotEmpty()
        is JsonPrimitive -> contentOrNull.orEmpty().isNotEmpty()
        JsonNull -> false
    }
}
