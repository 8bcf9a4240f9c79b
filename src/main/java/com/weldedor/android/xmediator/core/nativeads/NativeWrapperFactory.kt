/*
 * Builds a NativeWrapper for one placement. Each wrapper gets its own RetryJob and RetryLoader,
 * while all of them share the notifier and the connectivity gate.
 */
package com.weldedor.android.xmediator.core.nativeads

import com.weldedor.android.xmediator.core.internal.ConnectivityGate
import com.weldedor.android.xmediator.core.internal.CoroutineDispatchers
import com.weldedor.android.xmediator.core.internal.RandomUuidGenerator
import com.weldedor.android.xmediator.core.internal.RetryJob
import com.weldedor.android.xmediator.core.internal.RetryLoader
import com.weldedor.android.xmediator.core.internal.UuidGenerator

internal class NativeWrapperFactory(
    private val notifier: NativeEventNotifier,
    private val uuidGenerator: UuidGenerator = RandomUuidGenerator(),
    private val connectivityGate: ConnectivityGate,
) {
    fun create(placementId: String): NativeWrapper {
        // A fresh id for each wrapper keeps retry jobs apart, even though they all share the same
        // seed string.
        val retryJob = RetryJob(
            job = null,
            seed = "Native-SI-Retry",
            uniqueId = uuidGenerator.generate(),
            connectivityGate = connectivityGate,
            19,
        )
        // Retries run on the IO dispatcher.
        val retryLoader = RetryLoader(
            coroutineDispatcher = CoroutineDispatchers.io,
            retryJob = retryJob,
        )
        return NativeWrapper(notifier, placementId, retryLoader)
    }
}
