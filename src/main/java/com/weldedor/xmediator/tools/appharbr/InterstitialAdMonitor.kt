/*
 * Monitors interstitial ads through AppHarbr. The ad field starts as the mediation ad. For AdMob
 * and Ad Manager, start replaces it with a new AppHarbr wrapper object and registers that wrapper
 * with addInterstitial, and getAdToShow later unwraps the inner ad from it. canShow asks AppHarbr
 * about whichever object is held at the time, so its answer depends on whether start has run.
 */
package com.weldedor.xmediator.tools.appharbr

import com.appharbr.sdk.engine.AdStateResult
import com.appharbr.sdk.engine.AppHarbr
import com.appharbr.sdk.engine.mediators.admob.interstitial.AHAdMobInterstitialAd
import com.appharbr.sdk.engine.mediators.gam.interstitial.AHGamInterstitialAd
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitor
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitorListener
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityMediation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.xmediator.tools.appharbr.listener.AppHarbrListenerWrapper
import com.weldedor.xmediator.tools.appharbr.utils.AppHarbrToggles
import com.weldedor.xmediator.tools.appharbr.utils.toAdSdk

internal class InterstitialAdMonitor(private val adInfo: AdQualityAdInfo) : AdQualityAdMonitor {
    private var ad: Any? = adInfo.ad

    /**
     * Returns null only for other mediations, and only when their ad is null.
     */
    private fun retrieveAdFor(adInfo: AdQualityAdInfo): Any? = when (adInfo.mediation) {
        AdQualityMediation.ADMOB -> AHAdMobInterstitialAd()
        AdQualityMediation.ADMANAGER -> AHGamInterstitialAd()
        else -> adInfo.ad
    }

    override fun canShow(): Boolean {
        val adResult = AppHarbr.getInterstitialResult(ad)
        val adStateResult = adResult.adStateResult
        XMediatorLogger.info(Category.AppHarbr) { "canShow $adInfo: $adStateResult" }
        // Any state other than BLOCKED lets the ad be shown.
        return adStateResult != AdStateResult.BLOCKED
    }

    override fun <T> getAdToShow(): T? {
        // For AdMob and Ad Manager the held object must be the AppHarbr wrapper; if it is not, the
        // safe casts yield null.
        return if (adInfo.mediation == AdQualityMediation.ADMOB) {
            (ad as? AHAdMobInterstitialAd)?.adMobInterstitialAd as? T
        } else if (adInfo.mediation == AdQualityMediation.ADMANAGER) {
            (ad as? AHGamInterstitialAd)?.gamInterstitialAd as? T
        } else {
            ad as? T
        }
    }

    override fun start(adQualityListener: AdQualityAdMonitorListener, mediationListener: Any): Any {
        XMediatorLogger.debug(Category.AppHarbr) { "Starting to monitor interstitial ad: $adInfo" }
        // Whether the wrapper reloads comes from the toggle read during initialize.
        val listener = AppHarbrListenerWrapper(adQualityListener, adInfo, AppHarbrToggles.checkReloadFlag)
        // The field is replaced only when a non-null ad is found; otherwise the caller's listener
        // comes back unchanged.
        ad = retrieveAdFor(adInfo) ?: run {
            XMediatorLogger.warning(Category.AppHarbr) { "Failed to retrieve ad for ${adInfo.mediation}" }
            return mediationListener
        }
        // For AdMob and Ad Manager the registered object is the wrapper, not adInfo.ad. A null
        // result falls back to the mediation listener.
        return AppHarbr.addInterstitial(
            adInfo.mediation.toAdSdk(),
            ad,
            mediationListener,
            listener
        ) ?: run {
            XMediatorLogger.warning(Category.AppHarbr) { "Failed to add interstitial ad: ${adInfo.mediation}" }
            return mediationListener
        }
    }
}
