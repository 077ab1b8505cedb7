package com.cymera.chatwidget.data.local

import com.cymera.chatwidget.data.serialization.CymeraJson
import com.cymera.chatwidget.domain.model.MessageItem
import com.cymera.chatwidget.domain.model.sortMessageList
import kotlinx.serialization.builtins.ListSerializer

/**
 * Each storeName key holds one JSON array of messages, always sorted.
 */
class LocalConversationMessageStore(private val store: LocalStringStore) {
    private val serializer = ListSerializer(MessageItem.serializer())

    fun readAll(storeName: String): List<MessageItem> {
        val raw = store.read(storeName)
        if (raw.isEmpty()) return emptyList()
        return sortMessageList(CymeraJson.instance.decodeFromString(serializer, raw))
    }

    fun saveAll(storeName: String, messages: List<MessageItem>, total: Int) {
        val sorted = sortMessageList(messages)
        // Keeps the newest by sort order. For example, 5 messages with total 3 keep the last 3,
        // and total 0 stores an empty list. takeLast throws if total is negative.
        val capped = if (sorted.size <= total) sorted else sorted.takeLast(total)
        store.save(storeName, CymeraJson.instance.encodeToString(serializer, capped))
    }

    fun upsert(storeName: String, message: MessageItem, total: Int) {
        val messages = readAll(storeName).toMutableList()
        val index = messages.indexOfFirst { it.id == message.id }
        // A matching id is replaced in place. A new message is appended, then sorting and capping
        // may drop it if it falls outside the window.
        if (index < 0) messages.add(message) else messages[index] = message
        saveAll(storeName, messages, total)
    }

    fun remove(storeName: String) {
        store.remove(storeName)
    }
}
