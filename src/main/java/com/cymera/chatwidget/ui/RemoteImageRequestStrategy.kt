/*
 * Wraps another NetworkClient so that concurrent calls with equal keys share one download. The
 * first caller starts an async job in the given scope. Every caller awaits that job and runs its
 * own convert on a response copy whose e is rebuilt from the downloaded bytes. The last caller to
 * leave removes the entry, cancels the job and closes any body still held. One lock guards the map
 * and each entry's users and body.
 */
package com.cymera.chatwidget.ui

import I4.t_2
import L9.h_2
import b9.v_2
import b9.y_2
import coil3.network.NetworkClient
import coil3.network.NetworkRequest
import coil3.network.NetworkResponse
import coil3.network.NetworkResponseBody
import i9.d_2
import androidx.fragment.app.v0_2
import java.util.LinkedHashMap
import kotlin.coroutines.f_2
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import okio.ByteString
import y4.i_2

/**
 * 同一个请求（URL、方法、请求头）的并发图片请求只下载一次，其余等待这次下载并读取 body 的副本。
 */
internal class RemoteImageRequestStrategy(
    private val networkClient: NetworkClient,
    private val scope: CoroutineScope = v_2.a(f_2.c(y_2.b(), d_2.b)),
) : NetworkClient {

    /**
     * Held only around short non-suspending blocks, never across an await.
     */
    private val lock = Any()
    private val requests = LinkedHashMap<NetworkRequest, Request>()

    override suspend fun <T> executeRequest(
        request: NetworkRequest,
        convert: suspend (NetworkResponse) -> T,
    ): T {
        val key = NetworkRequest(request.a, request.b, request.c, i_2.b)
        // The count rises inside the lock, so a finishing caller cannot remove the entry between
        // lookup and joining.
        val running = synchronized(lock) {
            requests.getOrPut(key) {
                Request(scope) { download(request, this) }
            }.also { it.users += 1 }
        }

        try {
            val downloaded = running.download.await()
            // Each caller builds its own e from the shared bytes, so no two callers share one body
            // object.
            val response = downloaded.response.copy(
                e = downloaded.bytes?.let { bytes -> t_2(h_2().also { it.b0(bytes) }) },
            )
            try {
                return convert(response)
            } finally {
                response.e?.let { v0_2.x(it) }
            }
        } finally {
            // Runs even when this caller fails or is cancelled; with three callers the counts go
            // 2, 1, 0 and only the third cleans up.
            val closeSourceBody = synchronized(lock) {
                running.users -= 1
                if (running.users == 0) {
                    requests.remove(key)
                    true
                } else {
                    false
                }
            }
            if (closeSourceBody) {
                // Cancelling stops a download nobody waits for; body is read under the lock
                // because download sets and clears it concurrently.
                running.download.cancel()
                synchronized(lock) { running.body }?.close()
            }
        }
    }

    private suspend fun download(request: NetworkRequest, running: Request): DownloadedResponse {
        // The source body is stored on the Request while reading, so a last caller leaving
        // mid-read can close it.
        return networkClient.executeRequest(request) { response ->
            synchronized(lock) { running.body = response.e }
            try {
                coroutineContext.ensureActive()
                // 把整个 body 读入内存，供所有等待者各自生成副本
                val bytes = response.e?.let { body ->
                    val buffer = h_2()
                    body.Q(buffer)
                    buffer.e(buffer.b)
                }
                // The shared response keeps no e or f; each waiter attaches its own e.
                DownloadedResponse(response.copy(e = null, f = null), bytes)
            } finally {
                synchronized(lock) { running.body = null }
            }
        }
    }

    class Request(
        scope: CoroutineScope,
        load: suspend Request.() -> DownloadedResponse,
    ) {
        var body: NetworkResponseBody? = null
        var users = 0
        /**
         * Starts as soon as the first caller creates the entry.
         */
        val download = scope.async { load() }
    }

    data class DownloadedResponse(
        val response: NetworkResponse,
        val bytes: ByteString?,
    )
}
