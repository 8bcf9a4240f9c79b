/*
 * Connects the AppHarbr SDK to the mediation ad-quality service. initialize parses the service
 * configuration into AppHarbr parameters, applies the toggles they carry and then starts the SDK;
 * if parsing fails it returns that error. monitor picks a per-format monitor for each ad, but only
 * once the SDK reports itself initialized. Before that, and for app open or unknown formats, it
 * returns an empty monitor.
 */
package com.weldedor.xmediator.tools.appharbr

import android.content.Context

import com.appharbr.sdk.engine.AppHarbr
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitor
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityServiceConfiguration
import com.drabenex.xmediator.core.domain.adquality.domain.service.AdQualityService
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.xmediator.tools.appharbr.initialization.AppHarbrInitParams
import com.weldedor.xmediator.tools.appharbr.initialization.AppHarbrInitializer
import com.weldedor.xmediator.tools.appharbr.utils.AppHarbrToggles

class AppHarbrAdQuality :
    AdQualityService {
    override val sdkVersion: String = "2.37.0"
    override val adapterVersion: String = "2.37.0.0"

    override suspend fun initialize(
        applicationContext: Context,
        configuration: AdQualityServiceConfiguration
    ): Either<AdapterLoadError, Unit> {
        XMediatorLogger.info(Category.AppHarbr) {
            "Called AppHarbrAdQualityService#initialize for SDK version $sdkVersion and adapter version $adapterVersion"
        }
        // On success the parsed params are the receiver of run, and the initializer's result
        // becomes the return value. On failure the parse error is wrapped back into an Either
        // error.
        return when (val params = AppHarbrInitParams.createFrom(configuration.params)) {
            is Either.Success ->
                params.value.run {
                    // Toggles are read before the SDK starts, so flags used later, such as the
                    // reload flag that interstitial monitors take, are set before any monitor is
                    // created.
                    AppHarbrToggles.readFrom(this)
                    AppHarbrInitializer.initialize(this, applicationContext)
                }

            is Either.Error -> params.error.error()
        }
    }

    override fun monitor(ad: AdQualityAdInfo): AdQualityAdMonitor {
        // Checked on every call, so an ad monitored before initialization finishes gets the empty
        // monitor.
        if (!AppHarbr.isInitialized()) {
            XMediatorLogger.info(Category.AppHarbr) { "AppHarbr not initialized, returning empty monitor for ad: $ad" }
            return EmptyAdQualityAdMonitor()
        }

        return when (ad.adType) {
            AdType.NATIVE -> NativeAdMonitor(ad)
            AdType.BANNER -> BannerAdMonitor(ad)
            AdType.REWARDED -> RewardedAdMonitor(ad)
            AdType.INTERSTITIAL -> InterstitialAdMonitor(ad)
            AdType.APP_OPEN -> {
                XMediatorLogger.info(Category.AppHarbr) { "Empty monitor for unsupported app open" }
                EmptyAdQualityAdMonitor()
            }

            else -> {
                XMediatorLogger.info(Category.AppHarbr) { "Empty monitor for unknown ad type: ${ad.adType}" }
                EmptyAdQualityAdMonitor()
            }
        }
    }
}
