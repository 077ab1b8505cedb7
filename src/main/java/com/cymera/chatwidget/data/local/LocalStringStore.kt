package com.cymera.chatwidget.data.local

/**
 * read returns an empty string for a missing key. Callers treat empty as absent.
 */
interface LocalStringStore {
    fun read(key: String): String
    fun save(key: String, value: String)
    fun remove(key: String)
}
