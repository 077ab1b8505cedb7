/*
 * Turns a failure into a reporting map. It classifies the error into a code and picks a fixed
 * Chinese message for that code. It then walks the cause chain to derive a native error name, a
 * transient flag and any HTTP status. sdkRunCatching wraps a block in a Result but lets
 * cancellation escape.
 */
@file:JvmName("SdkErrorKt")

package com.cymera.chatwidget.core

import C8.m_2
import C8.z_2
import X8.h_2
import k9.b_2

import com.cymera.chatwidget.data.remote.SdkRequestException

import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import javax.net.ssl.SSLException

fun sdkErrorPayload(phase: String, operation: String, error: Throwable): MutableMap<String, Any> {
    // An SdkRequestException keeps its own code, so "http" and "business" can only come from that
    // exception.
    val code = when (error) {
        is SdkRequestException -> error.code
        is IOException -> "network"
        is b_2 -> "decode"
        else -> "internal"
    }
    val message = when (code) {
        "network" -> "网络请求失败，请稍后重试。"
        "http" -> "服务请求失败，请稍后重试。"
        "business" -> "服务未能完成当前操作。"
        "decode" -> "服务响应格式异常。"
        else -> "客服操作未能完成。"
    }
    // The error followed by its chain of causes.
    val causes = h_2.Q(h_2.P(h_2.N({ it: Throwable -> it.cause }, error)))
    val nativeErrorCode = m_2.p0(causes)::class.java.simpleName
    // A SocketTimeoutException in the chain makes the error transient. Any SSLException or
    // UnknownHostException in the chain prevents this.
    val isTransient = code == "network" &&
        causes.none { it is SSLException || it is UnknownHostException } &&
        causes.any { it is SocketTimeoutException || it is SocketException }
    return z_2.S(
        "phase" to phase,
        "operation" to operation,
        "code" to code,
        "message" to message,
        "native_error_code" to nativeErrorCode,
        "is_transient" to isTransient,
    ).also { payload ->
        causes.filterIsInstance<SdkRequestException>().firstNotNullOfOrNull { it.httpStatus }?.let {
            // Uses the first non-null status among SdkRequestExceptions, in chain order.
            payload["http_status"] = it
        }
    }
}

inline fun <T> sdkRunCatching(block: () -> T): Result<T> {
    return try {
        Result.success(block())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }
}
