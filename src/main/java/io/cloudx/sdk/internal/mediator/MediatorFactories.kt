/*
 * Holds resolved mediator factories in four maps keyed by mediator name: initializers, app-open,
 * interstitial and rewarded factories. A name can appear in some maps and be absent from others.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.mediator.CloudXAppOpenMediatorFactory
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorFactory
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXRewardedMediatorFactory

class MediatorFactories(
    val initializers: Map<String, CloudXMediatorInitializer>,
    val appOpens: Map<String, CloudXAppOpenMediatorFactory>,
    val interstitials: Map<String, CloudXInterstitialMediatorFactory>,
    val rewardedAds: Map<String, CloudXRewardedMediatorFactory>,
) {
    companion object {
        /**
         * The resolver returns this when it is asked for no mediators.
         */
        fun empty() = MediatorFactories(
            initializers = emptyMap(),
            appOpens = emptyMap(),
            interstitials = emptyMap(),
            rewardedAds = emptyMap(),
        )
    }
}
