/*
 * Supplies the guest id that the repository's create-user parameters read lazily. Ids are cached
 * per plugin id, so once an id is saved, any sourceUrl or ua gets that same id back until the
 * cache entry is cleared.
 */
package com.cymera.chatwidget.data.local

import java.security.MessageDigest

// Reuses the stored guest id; otherwise derives one from an MD5 hash and saves it.
class GuestUserIdGenerator(
    private val localCache: LocalCacheDataSource,
    private val currentTimeMillis: () -> Long,
    private val randomInt: () -> Int,
) {
    fun getOrCreate(pluginId: String, sourceUrl: String, ua: String): String {
        val savedUuid = localCache.readGuestUuid(pluginId)
        if (savedUuid.isNotEmpty()) return savedUuid

        // Joins sourceUrl, a random int, ua and the current time with "+", then hashes the result.
        // The output is 32 lowercase hex characters.
        val nextUuid = md5("$sourceUrl+${randomInt()}+$ua+${currentTimeMillis()}")
        localCache.saveGuestUuid(pluginId, nextUuid)
        return nextUuid
    }

    /**
     * `and 0xff` turns each signed byte into 0 to 255 before formatting, so a byte of -1 prints as
     * "ff" and every byte yields exactly two digits.
     */
    private fun md5(value: String): String =
        MessageDigest.getInstance("MD5")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
