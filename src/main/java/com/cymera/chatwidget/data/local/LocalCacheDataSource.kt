package com.cymera.chatwidget.data.local

import android.content.Context
import com.cymera.chatwidget.api.LoginInfo
import com.cymera.chatwidget.data.serialization.CymeraJson
import com.cymera.chatwidget.domain.model.MessageItem
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Wraps one LocalStringStore for user keys and records, plus a message cache built over a store.
 */
class LocalCacheDataSource private constructor(
    private val userStore: LocalStringStore,
    private val messageCache: RoomMessageCache,
) {
    /**
     * Persists to the app-wide "cymera_chat" shared preferences.
     */
    constructor(context: Context) : this(PreferencesCache(context).store)

    /**
     * Keeps everything in process memory only, so nothing survives a restart.
     */
    constructor() : this(MemoryStringStore())

    /**
     * Message lists are kept in the same store as user keys, under the store names they are bound
     * to.
     */
    constructor(store: LocalStringStore) : this(
        userStore = store,
        messageCache = RoomMessageCache(LocalConversationMessageStore(store)),
    )

    private companion object {
        @Deprecated("Unused.")
        const val UNREAD_COUNT_KEY = "unread_num"

        @Deprecated("Unused.")
        const val CHAT_USER_ID_KEY = "chat_user_id"
    }

    fun saveLoginInfo(info: LoginInfo) {
        userStore.save("user_id", info.user_id)
    }

    fun readLoginUserId(): String = userStore.read("user_id")

    fun saveProjectId(pluginId: String, projectId: String) {
        userStore.save(WebLocalKeys.projectIdKey(pluginId), projectId)
    }

    fun readProjectId(pluginId: String): String = userStore.read(WebLocalKeys.projectIdKey(pluginId))

    fun saveToken(pluginId: String, userId: String, token: String) {
        userStore.save(WebLocalKeys.tokenKey(pluginId, userId), token)
    }

    fun readToken(pluginId: String, userId: String): String = userStore.read(WebLocalKeys.tokenKey(pluginId, userId))

    fun saveTokenDate(pluginId: String, userId: String, value: String) {
        userStore.save(WebLocalKeys.tokenDateKey(pluginId, userId), value)
    }

    fun readTokenDate(pluginId: String, userId: String): String = userStore.read(WebLocalKeys.tokenDateKey(pluginId, userId))

    fun saveNewUser(pluginId: String, userId: String, value: String) {
        userStore.save(WebLocalKeys.newUserKey(pluginId, userId), value)
    }

    fun readNewUser(pluginId: String, userId: String): String = userStore.read(WebLocalKeys.newUserKey(pluginId, userId))

    fun removeNewUser(pluginId: String, userId: String) {
        userStore.remove(WebLocalKeys.newUserKey(pluginId, userId))
    }

    fun saveGuestUuid(pluginId: String, guestUuid: String) {
        userStore.save(WebLocalKeys.guestUuidKey(pluginId), guestUuid)
    }

    fun readGuestUuid(pluginId: String): String = userStore.read(WebLocalKeys.guestUuidKey(pluginId))

    fun saveChatUserId(pluginId: String, userId: String, chatUserId: String) {
        userStore.save(chatUserIdKey(pluginId, userId), chatUserId)
    }

    fun readChatUserId(pluginId: String, userId: String): String = userStore.read(chatUserIdKey(pluginId, userId))

    /** Merges [info] into the stored user record JSON. A non-null [isPopup] is written; null keeps the existing value. */
    fun saveUserRecordInfo(key: String, info: Map<String, Any?>, isPopup: String? = null) {
        // The lock is top-level, so read-modify-write is serialized across every instance; reads
        // outside these blocks are not.
        synchronized(userRecordWriteLock) {
            val merged = readUserRecordInfo(key).toMutableMap()
            // Each entry replaces the top-level value under its key whole; nested objects are not
            // merged.
            info.forEach { (entryKey, value) -> merged[entryKey] = value.toUserRecordJsonElement() }
            if (isPopup != null) merged["isPopup"] = JsonPrimitive(isPopup)
            userStore.save(key, CymeraJson.instance.encodeToString(JsonObject.serializer(), JsonObject(merged)))
        }
    }

    /** Persist SDK load report time and version if the version changed or the timestamp is not older. */
    internal fun saveSdkLoadReportIfNotNewer(key: String, timestamp: Long, sdkVersion: String) {
        synchronized(userRecordWriteLock) {
            val currentRecord = readUserRecordInfo(key)
            // Missing, null or non-numeric values read as null, which never blocks the write.
            val currentTimestamp = currentRecord["report_date"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
            val currentVersion = currentRecord["ss_p_v"]?.jsonPrimitive?.contentOrNull
            // Skips only for the same version with a strictly newer stored time. For example, with
            // stored 200 and "v1", 150/"v1" is skipped, while 200/"v1" and 150/"v2" are written.
            if (currentVersion == sdkVersion && currentTimestamp != null && currentTimestamp > timestamp) return
            val updatedRecord = currentRecord.toMutableMap().apply {
                put("report_date", JsonPrimitive(timestamp.toString()))
                put("ss_p_v", JsonPrimitive(sdkVersion))
            }.let(::JsonObject)
            userStore.save(key, CymeraJson.instance.encodeToString(JsonObject.serializer(), updatedRecord))
        }
    }

    fun readUserRecordInfo(key: String): JsonObject {
        val raw = userStore.read(key)
        // A missing record reads as {"info":{}} rather than an empty object.
        if (raw.isEmpty()) return buildJsonObject { put("info", buildJsonObject { }) }
        return CymeraJson.instance.parseToJsonElement(raw).jsonObject
    }

    /**
     * True when every required key has a non-empty value under "info". With enable set, an empty
     * "info" fails unless "isPopup" is "1". No required keys passes only when "info" holds no
     * values, or holds at least one.
     */
    fun checkHasRecordInfo(key: String, requiredKeys: List<String>, enable: Boolean): Boolean {
        val raw = userStore.read(key)
        val root = raw.takeIf { it.isNotEmpty() }?.let { CymeraJson.instance.parseToJsonElement(it).jsonObject }
        val info = root?.get("info")?.jsonObject ?: JsonObject(emptyMap())
        val savedKeys = info.filterValues { it.hasUserRecordValue() }.keys
        val isPopup = root?.get("isPopup")?.jsonPrimitive?.contentOrNull == "1"
        if (enable && info.isEmpty() && !isPopup) return false
        if (requiredKeys.isEmpty() && savedKeys.isEmpty()) return true
        if (savedKeys.isEmpty()) return false
        if (requiredKeys.isEmpty()) return true
        return requiredKeys.all { it in savedKeys }
    }

    fun saveUnreadCount(pluginId: String, count: Int) {
        val key = WebLocalKeys.unreadCountKey(pluginId)
        // Zero or below removes the key, so a stored count is always positive.
        if (count > 0) userStore.save(key, count.toString()) else userStore.remove(key)
    }

    fun readUnreadCount(pluginId: String): Int {
        val raw = userStore.read(WebLocalKeys.unreadCountKey(pluginId))
        // A missing key means zero unread.
        return if (raw.isEmpty()) 0 else raw.toInt()
    }

    fun bindMessageStore(storeName: String, isDemoMode: Boolean, migrateMemory: Boolean = false) {
        messageCache.setDemoMode(isDemoMode)
        messageCache.bindStoreName(storeName, migrateMemory = migrateMemory)
    }

    fun saveMessage(message: MessageItem) {
        messageCache.save(message)
    }

    fun readRecoveredMessages(failCreatedTime: Long): List<MessageItem> = messageCache.readRecovered(failCreatedTime)

    fun readMessages(): List<MessageItem> = messageCache.readAll()

    fun retryMessage(tempId: String, retryCreatedTime: Long): MessageItem? = messageCache.retry(tempId, retryCreatedTime)

    fun mergeVisitorEcho(message: MessageItem): MessageItem? = messageCache.mergeVisitorEcho(message)

    fun messages(): RoomMessageCache = messageCache
}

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
