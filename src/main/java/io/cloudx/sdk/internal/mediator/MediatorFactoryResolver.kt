/*
 * Turns a set of mediator names into a MediatorFactories bundle. For each name it looks up
 * metadata and checks it against the build info. A failing name is logged, reported as a
 * compatibility metric and skipped. A passing name gets up to four class loads named by
 * convention, and each loaded object is kept only if it has the expected interface type. The
 * metadata source, build info and loader are constructor parameters with defaults, so each can be
 * replaced.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorFactory
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorFactory
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXRewardedMediatorFactory

/**
 * Instantiates mediator factories by class name from the adapter modules linked into the current
 * build. Mediators whose metadata is missing or incompatible with this SDK are skipped, and a
 * loaded object of an unexpected type is ignored.
 */
class MediatorFactoryResolver(
    private val metadataResolver: MediatorMetadataResolver = MediatorMetadataResolver.getInstance(),
    private val buildInfo: BuildInfoProvider = BuildInfoProvider(),
    private val loadObject: (className: String, logger: CloudXLogger, metricsTelemetryTracker: MetricsTelemetryTracker) -> Any? = MediatorObjectLoader::loadObject,
) {
    private val logger = CXLogger.forComponent("MediatorFactoryResolver")

    /**
     * Accept a mediator whose declared SDK compatibility matches this binary. A missing metadata
     * provider is rejected.
     */
    private fun checkCompatibility(
        adapterName: String,
        metadata: MediatorMetadata?,
    ): CXResult<Unit> {
        // The checks run in order and the first failure wins: missing metadata, then an API
        // version mismatch, then a minimum SDK version code above this build's.
        if (metadata == null) {
            return toFailure(
                CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION,
                "$adapterName mediator has no MetadataProvider, skipping incompatible module",
            )
        }

        // The API version must match exactly, so both a newer and an older mediator API version
        // are rejected.
        if (metadata.mediatorApiVersion != buildInfo.mediatorApiVersion) {
            return toFailure(
                CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION,
                "$adapterName mediator API version (${metadata.mediatorApiVersion}) does not match SDK (${buildInfo.mediatorApiVersion}), skipping",
            )
        }
        // The numeric version codes are compared, not the display strings in the message: a build
        // code of 10 against a minimum of 12 fails, while equal codes pass.
        if (buildInfo.sdkVersionCode < metadata.minimumSdkVersionCode) {
            return toFailure(
                CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION,
                "$adapterName mediator requires CloudX SDK >= ${metadata.minimumSdkVersion}, current SDK is ${buildInfo.sdkVersion}, skipping",
            )
        }

        return toSuccess(Unit)
    }

    /** Loads the class and stores it in [destination] only when it is a [T]. */
    private inline fun <reified T> resolveFactory(
        packagePrefix: String,
        classNameSuffix: String,
        mediatorName: String,
        destination: MutableMap<String, T>,
        tracker: MetricsTelemetryTracker,
    ) {
        (loadObject(packagePrefix + classNameSuffix, logger, tracker) as? T)
            ?.let { destination[mediatorName] = it }
    }

    /**
     * Resolves factories for the given mediators.
     */
    fun resolveMediatorFactories(
        mediatorNames: Set<String>,
        tracker: MetricsTelemetryTracker,
    ): MediatorFactories {
        // The early return skips the log line and hands back four empty maps.
        if (mediatorNames.isEmpty()) {
            return MediatorFactories.empty()
        }

        // Names are sorted only to give a stable log message; the loop below follows the set's own
        // iteration order.
        logger.i("Resolving mediator factories for: ${mediatorNames.sorted().joinToString()}")

        val initializers = mutableMapOf<String, CloudXMediatorInitializer>()
        val appOpens = mutableMapOf<String, CloudXAppOpenMediatorFactory>()
        val interstitials = mutableMapOf<String, CloudXInterstitialMediatorFactory>()
        val rewardedAds = mutableMapOf<String, CloudXRewardedMediatorFactory>()

        // Because the input is a Set, each name is processed once, so every map holds at most one
        // entry per name.
        mediatorNames.forEach { adapterName ->
            val metadata = metadataResolver.metadataFor(adapterName)
            // On failure the metric copies whatever metadata fields exist; when metadata is
            // missing, all four version fields are null.
            when (val compatibility = checkCompatibility(adapterName, metadata)) {
                is CXResult.Failure -> {
                    val error = compatibility.error
                    logger.e(error.message)
                    tracker.track(
                        TelemetryMetric.MediatorCompatibilityFailure(
                            mediatorName = adapterName,
                            error = error.toTelemetryError(),
                            mediatorVersion = metadata?.mediatorVersion,
                            mediatorSdkVersion = metadata?.mediatorSdkVersion,
                            minimumSdkVersion = metadata?.minimumSdkVersion,
                            mediatorApiVersion = metadata?.mediatorApiVersion,
                        ),
                    )
                    // Acts like continue: only this mediator is skipped, and the remaining names
                    // are still resolved.
                    return@forEach
                }

                is CXResult.Success -> Unit
            }
            // The name is inserted verbatim, so for a name foo the initializer class looked up is
            // io.cloudx.mediator.foo.Initializer.
            val fqnPrefix = "io.cloudx.mediator.$adapterName."

            // Each lookup is independent: a null from the loader, or an object of another type,
            // leaves this map without the name while the other lookups still run.
            resolveFactory(fqnPrefix, "Initializer", adapterName, initializers, tracker)

            resolveFactory(fqnPrefix, "AppOpenFactory", adapterName, appOpens, tracker)

            resolveFactory(fqnPrefix, "InterstitialFactory", adapterName, interstitials, tracker)

            resolveFactory(fqnPrefix, "RewardedFactory", adapterName, rewardedAds, tracker)

            // Reports which of the four lookups produced an entry by reading the maps back with
            // containsKey.
            logger.d("Resolved $adapterName mediator factories: initializer=${initializers.containsKey(adapterName)}, appOpen=${appOpens.containsKey(adapterName)}, interstitial=${interstitials.containsKey(adapterName)}, rewarded=${rewardedAds.containsKey(adapterName)}")
        }

        return MediatorFactories(initializers, appOpens, interstitials, rewardedAds)
    }

}
