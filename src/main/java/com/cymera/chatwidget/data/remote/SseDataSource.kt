/*
 * Keeps one live SSE call at a time, guarded by a generation counter. Every connect first calls
 * disconnect, which bumps the generation and cancels the previous call. The callbacks of that
 * earlier call then see a stale generation or a cancelled call and stay silent. Each connect
 * reports at most one failure.
 */
package com.cymera.chatwidget.data.remote

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/**
 * SSE transport.
 *
 * It owns its own OkHttp client and the long-lived call, feeds stream lines to
 * [SseEventStreamParser] and reports opening, payloads and failures through callbacks.
 */
internal open class SseDataSource(
    private val callFactory: Call.Factory = sdkHttpClient.newBuilder()
        .connectTimeout(0, TimeUnit.MILLISECONDS)
        .build(),
) {
    /**
     * Set and cleared on the caller's thread. Only generation is volatile, because the OkHttp
     * callback thread reads it.
     */
    private var call: Call? = null

    @Volatile
    private var generation = 0L

    internal open fun connect(
        url: String,
        onOpen: () -> Unit,
        onPayload: (String) -> Unit,
        onFailure: (Throwable) -> Unit,
    ) {
        disconnect()
        // The generation is captured after disconnect, so only this call's callbacks count as
        // current.
        val currentGeneration = generation
        val okRequest = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .get()
            .build()
        val currentCall = callFactory.newCall(okRequest)
        val failureDelivered = AtomicBoolean(false)
        // A failure is dropped if a newer connect or disconnect happened or this call was
        // cancelled. failureDelivered makes the OkHttp failure path and the response path deliver
        // it at most once.
        fun notifyFailure(error: Throwable) {
            if (currentGeneration == generation &&
                !currentCall.isCanceled() &&
                failureDelivered.compareAndSet(false, true)
            ) {
                onFailure(error)
            }
        }
        call = currentCall
        currentCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                notifyFailure(e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // A stale response is closed without reporting anything.
                        if (currentGeneration != generation) return
                        if (!response.isSuccessful) {
                            notifyFailure(
                                SdkRequestException("http", "SSE request failed.", httpStatus = response.code),
                            )
                            return
                        }
                        val body = response.body
                        if (body == null) {
                            notifyFailure(
                                SdkRequestException("decode", "SSE response body is empty."),
                            )
                            return
                        }
                        // onOpen runs only after a 2xx status and a present body, before any
                        // payload is parsed.
                        onOpen()
                        val parser = SseEventStreamParser(onPayload)
                        val source = body.source()
                        // The generation is checked once per line. After disconnect, the loop
                        // usually ends because the cancelled call makes readUtf8Line throw; that
                        // error is then suppressed.
                        while (currentGeneration == generation) {
                            val line = source.readUtf8Line() ?: break
                            parser.accept(line)
                        }
                        // End of stream on a still-current connection counts as a failure so the
                        // caller can react, for example by reconnecting.
                        if (currentGeneration == generation) {
                            notifyFailure(IOException("SSE stream closed."))
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    notifyFailure(error)
                }
            }
        })
    }

    /**
     * Increments the generation even when no call is active, so any callback still pending is
     * ignored.
     */
    internal open fun disconnect() {
        generation += 1
        call?.cancel()
        call = null
    }
}
