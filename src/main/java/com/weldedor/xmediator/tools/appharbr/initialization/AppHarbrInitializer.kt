/*
 * Starts the AppHarbr SDK with the api key and suspends until its init callback answers; a failure
 * comes back as RequestFailed with the SDK's reason.
 */
package com.weldedor.xmediator.tools.appharbr.initialization

import android.content.Context
import com.appharbr.sdk.engine.AHInitListener
import com.appharbr.sdk.engine.AHSdkConfiguration
import com.appharbr.sdk.engine.AppHarbr
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import kotlin.coroutines.coroutineContext

/**
 * Runs one AppHarbr initialization per call and turns its callback answer into an Either.
 */
internal object AppHarbrInitializer {
    /**
     * wrapCallback ties the callback to a suspending call in the caller's coroutine context, and
     * the result is whichever callback resumes the continuation. The api key arrives already
     * required to be a String by AppHarbrInitParams.
     */
    suspend fun initialize(params: AppHarbrInitParams, context: Context): Either<AdapterLoadError, Unit> =
        wrapCallback(coroutineContext) { continuation ->
            AppHarbr.initialize(context, AHSdkConfiguration(params.apiKey), object : AHInitListener {
                override fun onSuccess() {
                    XMediatorLogger.info(Category.AppHarbr) { "AppHarbr initialized" }
                    // Success carries Unit, so callers only learn that the SDK answered onSuccess.
                    continuation.resume(success(Unit))
                }

                override fun onFailure(reason: String) {
                    XMediatorLogger.error(Category.AppHarbr) { "AppHarbr failed to initialize: $reason" }
                    // Only reason is set on RequestFailed, so the SDK's failure text is the whole
                    // error detail.
                    continuation.resume(error(AdapterLoadError.RequestFailed(reason = reason)))
                }
            })
        }
}
