/*
 * Stand-in for the XMediator host SDK's callback helpers (not served by any registry):
 * wrapCallback suspends until a callback resumes the SafeContinuation, which resumes once only.
 */
package com.drabenex.xmediator.core.utils

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

class SafeContinuation<T>(private val continuation: Continuation<T>) {
    private val resumed = AtomicBoolean(false)

    fun resume(value: T) {
        if (resumed.compareAndSet(false, true)) continuation.resume(value)
    }
}

suspend fun <T> wrapCallback(context: CoroutineContext, block: (SafeContinuation<T>) -> Unit): T {
    context.ensureActive()
    return suspendCancellableCoroutine { block(SafeContinuation(it)) }
}
