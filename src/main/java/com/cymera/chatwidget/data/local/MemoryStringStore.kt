package com.cymera.chatwidget.data.local

internal class MemoryStringStore(
    private val memory: MutableMap<String, String> = mutableMapOf(),
) : LocalStringStore {
    /**
     * A missing key reads as "", matching the preferences-backed store.
     */
    override fun read(key: String): String = memory[key].orEmpty()

    override fun save(key: String, value: String) {
        memory[key] = value
    }

    override fun remove(key: String) {
        memory.remove(key)
    }
}
