package com.cymera.chatwidget.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class RemoteResourceCache<T>(
    private val maxEntries: Int,
    private val scope: CoroutineScope,
) {
    /**
     * Guards both maps. An access-ordered get() reorders entries, so reads also need it.
     */
    private val lock = Any()

    // Access-ordered map that evicts the least recently used entry beyond maxEntries.
    private val values = object : LinkedHashMap<String, T>(maxEntries, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, T>?): Boolean {
            // Checked after each put: with maxEntries 2, a third key evicts the least recently
            // read key.
            return size > maxEntries
        }
    }

    // In-flight loads, shared between concurrent callers for the same key.
    private val loading = mutableMapOf<String, Deferred<T>>()

    suspend fun getOrLoad(key: String, loader: suspend () -> T): T {
        synchronized(lock) { values[key] }?.let { return it }
        val deferred = synchronized(lock) {
            // Checked again because another caller may have stored the value between the two
            // locked blocks.
            values[key]?.let { return it }
            // The load runs in the cache's scope, so cancelling one caller does not cancel the
            // shared load.
            loading[key] ?: scope.async { loader() }.also {
                loading[key] = it
            }
        }
        val loaded = try {
            deferred.await()
        } catch (e: Throwable) {
            // A failed load is forgotten, so the next call for this key loads again. A caller
            // cancelled while the load goes on leaves it to the other callers.
            synchronized(lock) { if (loading[key] === deferred && deferred.isCompleted) loading.remove(key) }
            throw e
        }
        return synchronized(lock) {
            // Only the first waiter still finds this deferred registered, so the value is stored
            // once.
            if (loading[key] === deferred) {
                loading.remove(key)
                loaded?.let { values[key] = it }
            }
            // The stored value wins, so concurrent callers get the same instance.
            values[key] ?: loaded
        }
    }
}
