/*
 * Coroutine context element holding a task version and two flags, looked up through its companion
 * Key.
 */
package com.cymera.chatwidget.core

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

private class RuntimeTaskVersion(
    val version: Long,
    val followsIdentity: Boolean,
    val allowReleased: Boolean,
) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<RuntimeTaskVersion>
}
