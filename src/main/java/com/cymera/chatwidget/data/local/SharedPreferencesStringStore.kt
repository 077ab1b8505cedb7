/*
 * Backs LocalStringStore with SharedPreferences, reading a missing key as an empty string and
 * committing each edit asynchronously with apply.
 */
package com.cymera.chatwidget.data.local

import android.content.SharedPreferences

internal class SharedPreferencesStringStore(private val preferences: SharedPreferences) : LocalStringStore {
    override fun read(key: String): String = preferences.getString(key, "").orEmpty()

    override fun save(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    override fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
