/*
 * Wraps a native connection object behind a JNA pointer and exposes its operations as Kotlin
 * suspend functions. The companion's buildConnection lowers its fourteen arguments through FFI
 * converters, calls the native constructor, checks the call status and lifts the returned pointer
 * into an instance. Every method goes through callWithPointer, which raises callCounter while a
 * cloned pointer is passed to the native method. uniffiRustCallAsync then drives the returned
 * future with poll, complete and free functions that match the result type, plus a lift step. The
 * cleanup action registered at construction is run from destroy or from the last finishing call,
 * once the count reaches zero.
 */
package uniffi.els

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public class UniElsConnection: Disposable, AutoCloseable, UniElsConnectionInterface
{

    // Registers UniffiCleanAction for this pointer. Its clean() is invoked from destroy or
    // callWithPointer once callCounter drops to zero.
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Creates an object without a Rust counterpart. Any attempt to actually use an
     * object constructed this way will fail as there is no pointer to a Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // With a null pointer, the non-null assertion in uniffiClonePointer throws on any method
        // call, and the registered clean action does nothing.
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(null))
    }

    /**
     * Create a new connection / session by calling into the Rust-side constructor.
     */
    companion object {
        
        @Throws(UniElsException::class) fun `buildConnection`(`host`: String, `domainId`: Long, `needEncrypt`: Boolean, `deviceId`: String, `appVersion`: String, `bundleId`: String, `osVersion`: String, `networkType`: String, `appSecret`: String, `brand`: String, `model`: String, `vipLevel`: Int, `connCount`: UInt, `wrapperVersion`: String) : UniElsConnection {
            val status = UniffiRustCallStatus()
            val pointer = UniffiLib.INSTANCE.uniffi_els_fn_constructor_unielsconnection_build_connection(
        FfiConverterString.lower(`host`),
        FfiConverterLong.lower(`domainId`),
        FfiConverterBoolean.lower(`needEncrypt`),
        FfiConverterString.lower(`deviceId`),
        FfiConverterString.lower(`appVersion`),
        FfiConverterString.lower(`bundleId`),
        FfiConverterString.lower(`osVersion`),
        FfiConverterString.lower(`networkType`),
        FfiConverterString.lower(`appSecret`),
        FfiConverterString.lower(`brand`),
        FfiConverterString.lower(`model`),
        FfiConverterInt.lower(`vipLevel`),
        FfiConverterUInt.lower(`connCount`),
        FfiConverterString.lower(`wrapperVersion`),status)
            // Runs before lift, so a construction failure reported in status goes through
            // UniElsException.ErrorHandler instead of being wrapped as a connection.
            uniffiCheckCallStatus(UniElsException.ErrorHandler, status)
            return FfiConverterTypeUniElsConnection.lift(pointer)
        }
    
    }

    // Null only for instances built with the NoPointer constructor; uniffiClonePointer asserts it
    // is non-null before use.
    val pointer: Pointer?
    val cleanable: UniffiCleaner.Cleanable

    // Lets destroy release the wrapper's own reference at most once, even if destroy and close are
    // called repeatedly or from several threads.
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the reference owned by this wrapper, and each active callWithPointer adds 1.
    // Example: idle it is 1 and during one call it is 2. Destroy mid-call drops it to 1, then the
    // call's finally drops it to 0 and runs clean().
    private val callCounter: AtomicLong = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached here only when no callWithPointer is active. Otherwise the last call to
                // finish performs the clean.
                cleanable.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // Delegates to destroy, so close and destroy share the same single-release guard.
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // A zero count means the wrapper's own reference is gone and clean() has run or is
            // running, so the pointer must not be used.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses to increment past Long.MAX_VALUE instead of letting the count wrap to a
            // negative value.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block gets a fresh clone from uniffiClonePointer, not the stored pointer. The
            // counter covers only this block, which in the suspend methods is the synchronous call
            // that creates the native future, not the later awaiting of it.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // For NoPointer instances the pointer is null and nothing is freed. Free errors are
            // checked with UniffiNullRustCallStatusErrorHandler.
            pointer?.let { ptr ->
                val status = UniffiRustCallStatus()
                UniffiLib.INSTANCE.uniffi_els_fn_free_unielsconnection(ptr, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }
    }

    // Returns a second handle from the native clone function for passing into a method call, so
    // the stored pointer itself is never handed to a method.
    fun uniffiClonePointer(): Pointer {
        val status = UniffiRustCallStatus()
        val clonedPointer = UniffiLib.INSTANCE.uniffi_els_fn_clone_unielsconnection(pointer!!, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return clonedPointer
    }

    // Passes only the handle. The void future functions drive the call and lift yields Unit.
    // Errors use the null handler, which is why no UniElsException is declared.
    override suspend fun `disconnect`() {
        return uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_disconnect(
                thisPtr,
                
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }

    // Uses the u32 future functions and lifts the raw result into a UInt with FfiConverterUInt.
    override suspend fun `genMessageId`() : UInt {
        return uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_gen_message_id(
                thisPtr,
                
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_u32(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_u32(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_u32(future) },
        // lift function
        { FfiConverterUInt.lift(it) },
        
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }

    // The result comes back through the rust_buffer future functions and is decoded by
    // FfiConverterTypeUniElsEvent.
    override suspend fun `queryCurrentEvent`() : UniElsEvent {
        return uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_query_current_event(
                thisPtr,
                
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeUniElsEvent.lift(it) },
        
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }

    // Both arguments are lowered before the native call. Failures map through
    // UniElsException.ErrorHandler, matching the @Throws declaration.
    @Throws(UniElsException::class) override suspend fun `reportAppEvent`(`event`: UniAppEventType, `value`: UInt) {
        return uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_report_app_event(
                thisPtr,
                FfiConverterTypeUniAppEventType.lower(`event`),FfiConverterUInt.lower(`value`),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        UniElsException.ErrorHandler,
    )
    }

    // msgId is a UByte while uidFrom and msgIdEcho are UInts. Each is lowered with its own
    // converter, in the order the native method takes them.
    @Throws(UniElsException::class) override suspend fun `sendAck`(`msgId`: UByte, `uidFrom`: UInt, `msgIdEcho`: UInt) {
        return uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_send_ack(
                thisPtr,
                FfiConverterUByte.lower(`msgId`),FfiConverterUInt.lower(`uidFrom`),FfiConverterUInt.lower(`msgIdEcho`),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        UniElsException.ErrorHandler,
    )
    }

    // Seven arguments are lowered in order. The reply arrives as a rust buffer and
    // FfiConverterOptionalByteArray lifts it, so the result may be null as well as a byte array.
    @Throws(UniElsException::class) override suspend fun `sendBizMessage`(`msgId`: UByte, `payloadBytes`: ByteArray, `serializeAlg`: UniSerializeAlg, `mode`: UniBizMode, `timeoutSec`: UInt, `pachetId`: UInt, `uidTo`: UInt) : ByteArray? {
        return uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_send_biz_message(
                thisPtr,
                FfiConverterUByte.lower(`msgId`),FfiConverterByteArray.lower(`payloadBytes`),FfiConverterTypeUniSerializeAlg.lower(`serializeAlg`),FfiConverterTypeUniBizMode.lower(`mode`),FfiConverterUInt.lower(`timeoutSec`),FfiConverterUInt.lower(`pachetId`),FfiConverterUInt.lower(`uidTo`),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalByteArray.lift(it) },
        
        // Error FFI converter
        UniElsException.ErrorHandler,
    )
    }

    // Lowers firstLimit and secondLimit as UInts. The call uses the void future functions, and
    // errors go through UniElsException.ErrorHandler.
    @Throws(UniElsException::class) override suspend fun `sendPing`(`firstLimit`: UInt, `secondLimit`: UInt) {
        return uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_send_ping(
                thisPtr,
                FfiConverterUInt.lower(`firstLimit`),FfiConverterUInt.lower(`secondLimit`),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        UniElsException.ErrorHandler,
    )
    }

    // The argument is lowered with FfiConverterTypeUniEventCallback. The lambda parameter named
    // callback below belongs to the future's poll function and shadows this argument only inside
    // that lambda.
    override suspend fun `setUniEventCallBack`(`callback`: UniEventCallback) {
        return uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_set_uni_event_call_back(
                thisPtr,
                FfiConverterTypeUniEventCallback.lower(`callback`),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }

    // Same flow as setUniEventCallBack, but the argument is lowered with
    // FfiConverterTypeUniMsgCallback and passed to the message-callback native method.
    override suspend fun `setUniMsgCallBack`(`callback`: UniMsgCallback) {
        return uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_set_uni_msg_call_back(
                thisPtr,
                FfiConverterTypeUniMsgCallback.lower(`callback`),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }

}
