/*
 * Monitors rewarded ads through AppHarbr, as InterstitialAdMonitor does for interstitials: for
 * AdMob and Ad Manager, start registers a new AppHarbr wrapper that getAdToShow later unwraps, and
 * canShow asks AppHarbr about whichever object is held.
 */
package com.weldedor.xmediator.tools.appharbr

import com.appharbr.sdk.engine.AdStateResult
import com.appharbr.sdk.engine.AppHarbr
import com.appharbr.sdk.engine.mediators.admob.rewarded.AHAdMobRewardedAd
import com.appharbr.sdk.engine.mediators.gam.rewarded.AHGamRewardedAd
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitor
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitorListener
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityMediation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.xmediator.tools.appharbr.listener.AppHarbrListenerWrapper
import com.weldedor.xmediator.tools.appharbr.utils.AppHarbrToggles
import com.weldedor.xmediator.tools.appharbr.utils.toAdSdk

/**
 * Monitors one rewarded ad, and its answers depend on whether start has run.
 */
internal class RewardedAdMonitor(private val adInfo: AdQualityAdInfo) : AdQualityAdMonitor {
    /**
     * Mutable because start replaces it. For ADMOB and ADMANAGER it becomes a new AppHarbr
     * wrapper, so canShow and getAdToShow only see the wrapper after start.
     */
    private var ad: Any? = adInfo.ad

    override fun canShow(): Boolean {
        // Only BLOCKED refuses the ad, so every other state AppHarbr reports lets it show.
        val adStateResult = AppHarbr.getRewardedResult(ad).adStateResult
        XMediatorLogger.info(Category.AppHarbr) { "canShow $adInfo: $adStateResult" }
        return adStateResult != AdStateResult.BLOCKED
    }

    /**
     * For ADMOB and ADMANAGER the inner ad is unwrapped. If ad is not that wrapper, for example
     * before start, as? yields null. Other mediations return ad as it is, and the cast to T is
     * unchecked because T is erased, so a wrong type shows up at the caller.
     */
    override fun <T> getAdToShow(): T? = when (adInfo.mediation) {
        AdQualityMediation.ADMOB -> (ad as? AHAdMobRewardedAd)?.adMobRewardedAd
        AdQualityMediation.ADMANAGER -> (ad as? AHGamRewardedAd)?.gamRewardedAd
        else -> ad
    } as? T

    override fun start(adQualityListener: AdQualityAdMonitorListener, mediationListener: Any): Any {
        XMediatorLogger.debug(Category.AppHarbr) { "Starting to monitor rewarded ad: $adInfo" }
        // The reload flag is read from AppHarbrToggles at this moment, so it reflects the last
        // initialize that ran before start.
        val listener = AppHarbrListenerWrapper(adQualityListener, adInfo, AppHarbrToggles.checkReloadFlag)
        // A fresh wrapper is made on every start. For APPLOVIN the host's ad is kept, and when
        // that is null nothing is registered and the host's listener is returned unchanged.
        ad = when (adInfo.mediation) {
            AdQualityMediation.ADMOB -> AHAdMobRewardedAd()
            AdQualityMediation.ADMANAGER -> AHGamRewardedAd()
            else -> adInfo.ad
        } ?: return mediationListener.also {
            XMediatorLogger.warning(Category.AppHarbr) { "Failed to retrieve ad for ${adInfo.mediation}" }
        }
        // The returned value becomes the listener the host should use. When addRewardedAd gives
        // null, the host keeps its own listener and only the warning records it.
        return AppHarbr.addRewardedAd(adInfo.mediation.toAdSdk(), ad, mediationListener, listener)
            ?: mediationListener.also {
                XMediatorLogger.warning(Category.AppHarbr) { "Failed to add rewarded ad: ${adInfo.mediation}" }
            }
    }
}
