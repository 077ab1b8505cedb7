package com.cymera.chatwidget.ui

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RemoteResourceCacheTest {
    @Test
    fun aFailedLoadIsTriedAgainByTheNextCall() {
        val cache = RemoteResourceCache<String>(2, CoroutineScope(SupervisorJob() + Dispatchers.IO))
        assertThrows(IOException::class.java) { runBlocking { cache.getOrLoad("k") { throw IOException("down") } } }
        assertEquals("v", runBlocking { cache.getOrLoad("k") { "v" } })
    }
}
