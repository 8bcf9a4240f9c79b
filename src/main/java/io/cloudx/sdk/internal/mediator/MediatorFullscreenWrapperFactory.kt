/*
 * Builds interstitial and rewarded wrappers around adapters made by a mediator's factory. Each
 * builder first requires the readiness registry to report the mediator as initialized and the
 * matching factory to exist. It then creates the adapter with params built from the application
 * context and wraps it with the caller's lifecycle tracker. A missing prerequisite yields an
 * initialization-error failure, and anything thrown during creation yields an internal-error
 * failure.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapper
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.CancellationException

/**
 * Creates fullscreen mediator wrappers.
 *
 * Creation failures, including linkage errors, are returned as a [CXResult.Failure]; cancellation
 * is rethrown.
 */
class MediatorFullscreenWrapperFactory(
    context: Context,
    private val factories: MediatorFactories,
    private val readiness: MediatorReadinessRegistry,
) {

    /**
     * Only the application context is stored and passed into every adapter's params; the context
     * given to the constructor is not kept.
     */
    private val appContext = context.applicationContext
    fun createInterstitial(
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        adLifecycleTracker: MediatorAdLifecycleTracker,
    ): CXResult<InterstitialWrapper> = create(attempt) {
        // Because create is inline, this return exits createInterstitial with the failure.
        // Readiness is checked first, so an uninitialized mediator reports not initialized even
        // when it also lacks a factory.
        if (!readiness.isReady(attempt.mediatorName)) return unavailable(attempt, "has not initialized")
        val factory = factories.interstitials[attempt.mediatorName]
            ?: return unavailable(attempt, "has no interstitial factory")
        // Any exception or linkage error thrown by the adapter factory is caught by create; the
        // log tag for a mediator named foo is fooInterstitialMediator.
        val adapter = factory.create(
            MediatorParamsFactory.createInterstitialParams(
                context = appContext,
                adUnitId = adUnitId,
                mediatorExtras = attempt.mediatorExtras,
                logTag = "${attempt.mediatorName}InterstitialMediator",
            ),
        )
        toSuccess(
            InterstitialMediatorWrapper(
                adUnitId = adUnitId,
                mediatorName = attempt.mediatorName,
                adapter = adapter,
                adLifecycleTracker = adLifecycleTracker,
            ),
        )
    }

    fun createRewarded(
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        adLifecycleTracker: MediatorAdLifecycleTracker,
    ): CXResult<RewardedWrapper> = create(attempt) {
        // Same order as the interstitial path: readiness first, then the rewarded factory lookup,
        // each returning its failure from createRewarded directly.
        if (!readiness.isReady(attempt.mediatorName)) return unavailable(attempt, "has not initialized")
        val factory = factories.rewardedAds[attempt.mediatorName]
            ?: return unavailable(attempt, "has no rewarded factory")
        val adapter = factory.create(
            MediatorParamsFactory.createRewardedParams(
                context = appContext,
                adUnitId = adUnitId,
                mediatorExtras = attempt.mediatorExtras,
                logTag = "${attempt.mediatorName}RewardedMediator",
            ),
        )
        toSuccess(
            RewardedMediatorWrapper(
                adUnitId = adUnitId,
                mediatorName = attempt.mediatorName,
                adapter = adapter,
                adLifecycleTracker = adLifecycleTracker,
            ),
        )
    }

    /**
     * Inline so the early returns inside block can leave the public method. LinkageError is an
     * Error, not an Exception, so it needs its own branch; other Errors propagate.
     */
    private inline fun <T> create(
        attempt: Config.MediatorAttempt,
        block: () -> CXResult<T>,
    ): CXResult<T> = try {
        block()
    } catch (cancelled: CancellationException) {
        // CancellationException is itself an Exception, so this branch must come before the
        // Exception branch or cancellation would be turned into a failure.
        throw cancelled
    } catch (error: LinkageError) {
        failedCreation(attempt, error)
    } catch (error: Exception) {
        failedCreation(attempt, error)
    }

    private fun unavailable(
        attempt: Config.MediatorAttempt,
        reason: String,
    ): CXResult.Failure = toFailure(
        CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR,
        "${attempt.mediatorName} mediator $reason",
    )

    /**
     * Falls back to the throwable's simple class name when it has no message, for example "Failed
     * to create foo mediator: NoClassDefFoundError", and attaches the throwable itself.
     */
    private fun failedCreation(
        attempt: Config.MediatorAttempt,
        error: Throwable,
    ): CXResult.Failure = toFailure(
        CloudXErrorCode.MEDIATOR_INTERNAL_ERROR,
        "Failed to create ${attempt.mediatorName} mediator: ${error.message ?: error.javaClass.simpleName}",
        error,
    )
}
