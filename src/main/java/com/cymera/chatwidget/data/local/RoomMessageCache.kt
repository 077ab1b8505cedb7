/*
 * Keeps one conversation's message list, writing through to a LocalConversationMessageStore when
 * one is given and a store name is bound, and otherwise holding messages in an in-memory list
 * capped at 400 sorted entries. After every persistent write the memory list is refilled from the
 * store, so memory mirrors what was persisted. Demo mode turns saves into no-ops and reads into
 * empty lists. Retry and echo merge read the whole list, replace one entry using the domain
 * helpers, and save the full list back.
 */
package com.cymera.chatwidget.data.local

import com.cymera.chatwidget.domain.model.MessageItem
import com.cymera.chatwidget.domain.model.mergeVisitorEchoMessage
import com.cymera.chatwidget.domain.model.recoverFailedLocalMessages
import com.cymera.chatwidget.domain.model.retrySendMessageItem
import com.cymera.chatwidget.domain.model.sortMessageList

class RoomMessageCache(
    private val persistentStore: LocalConversationMessageStore? = null,
) {
    private var storeName = ""
    private var isDemoMode = false
    private val memory = mutableListOf<MessageItem>()

    /**
     * Memory is copied before the name changes. With migrateMemory, messages from the previous
     * binding whose ids the new store lacks are appended and saved with the persisted ones.
     * Otherwise memory is replaced by what the new store holds, which is empty when there is no
     * store, no name or demo mode.
     */
    fun bindStoreName(value: String, migrateMemory: Boolean = false) {
        val currentMemory = memory.toList()
        storeName = value
        val persisted = readPersistent()
        // Carry over in-memory messages that the newly bound store does not have yet.
        if (migrateMemory && currentMemory.isNotEmpty()) {
            val persistedIds = persisted.map { it.id }.toSet()
            val missing = currentMemory.filter { it.id !in persistedIds }
            saveAll(persisted + missing)
            return
        }
        memory.clear()
        memory += persisted
    }

    fun setDemoMode(value: Boolean) {
        isDemoMode = value
    }

    fun save(message: MessageItem) {
        if (isDemoMode) return
        val store = persistentStore
        // The store applies the upsert and the 400 limit, then memory is reloaded from it.
        if (store != null && storeName.isNotEmpty()) {
            store.upsert(storeName, message, LOCAL_CONVERSATION_LIMIT)
            memory.clear()
            memory += store.readAll(storeName)
            return
        }
        // Without persistence, a message with the same id is replaced, not duplicated.
        memory.removeAll { it.id == message.id }
        memory += message
    }

    fun readAll(): List<MessageItem> {
        if (isDemoMode) return emptyList()
        // Persisted reads are returned as the store gives them; only the in-memory list is sorted
        // here.
        persistentStore?.takeIf { storeName.isNotEmpty() }?.let { return it.readAll(storeName) }
        return sortMessageList(memory.toList())
    }

    fun readRecovered(failCreatedTime: Long): List<MessageItem> {
        return recoverFailedLocalMessages(readAll(), failCreatedTime)
    }

    /**
     * Returns null when no message has this tempId or retrySendMessageItem gives null; otherwise
     * the retried item takes the original's position and the whole list is saved.
     */
    fun retry(tempId: String, retryCreatedTime: Long): MessageItem? {
        val messages = readAll().toMutableList()
        val index = messages.indexOfFirst { it.tempId == tempId }
        if (index < 0) return null
        val retried = retrySendMessageItem(messages[index], retryCreatedTime) ?: return null
        messages[index] = retried
        saveAll(messages)
        return retried
    }

    /**
     * Removes any copy of the echo by id, then swaps the first other message with the same c_m_id
     * for the merged item. Returns null and saves nothing if the helper gives null or no such
     * message exists.
     */
    fun mergeVisitorEcho(echo: MessageItem): MessageItem? {
        val messages = readAll().toMutableList()
        val merged = mergeVisitorEchoMessage(messages, echo) ?: return null
        messages.removeAll { it.id == echo.id }
        val localIndex = messages.indexOfFirst { it.c_m_id == echo.c_m_id && it.id != echo.id }
        if (localIndex < 0) return null
        messages.removeAt(localIndex)
        messages += merged
        saveAll(messages)
        return merged
    }

    private fun saveAll(messages: List<MessageItem>) {
        if (isDemoMode) return
        val store = persistentStore
        if (store != null && storeName.isNotEmpty()) {
            store.saveAll(storeName, messages, LOCAL_CONVERSATION_LIMIT)
            memory.clear()
            memory += store.readAll(storeName)
            return
        }
        memory.clear()
        // For example, 401 messages are sorted and the last 400 are kept.
        memory += sortMessageList(messages).takeLast(LOCAL_CONVERSATION_LIMIT)
    }

    private fun readPersistent(): List<MessageItem> {
        val store = persistentStore
        return if (store == null || storeName.isEmpty() || isDemoMode) emptyList() else store.readAll(storeName)
    }

    private companion object {
        const val LOCAL_CONVERSATION_LIMIT = 400
    }
}
