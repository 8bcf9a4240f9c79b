/*
 * Checks native ads with AppHarbr only at show time: canShow asks whether the ad should be
 * blocked, while start registers nothing.
 */
package com.weldedor.xmediator.tools.appharbr

import com.appharbr.sdk.engine.AdStateResult
import com.appharbr.sdk.engine.AppHarbr
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitor
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitorListener
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.xmediator.tools.appharbr.utils.toAdSdk

internal class NativeAdMonitor(private val adInfo: AdQualityAdInfo) : AdQualityAdMonitor {
    override fun canShow(): Boolean {
        val ad = adInfo.ad
        val adUnitId = adInfo.adUnitId
        // A missing ad can't be checked, so it is allowed rather than blocked.
        if (ad == null) {
            XMediatorLogger.info(Category.AppHarbr) { "canShow $adInfo true, as missing ad" }
            return true
        }
        // The ad unit id is passed along with the ad, and the mediation is mapped to AppHarbr's
        // SDK type.
        val result = AppHarbr.shouldBlockNativeAd(adInfo.mediation.toAdSdk(), ad, adUnitId)
        XMediatorLogger.info(Category.AppHarbr) { "canShow $adInfo: ${result.adStateResult}" }
        // Only BLOCKED prevents showing.
        return result.adStateResult != AdStateResult.BLOCKED
    }

    /**
     * Returns the mediation ad itself, since no wrapper is created for natives.
     */
    override fun <T> getAdToShow(): T? = adInfo.ad as? T

    override fun start(adQualityListener: AdQualityAdMonitorListener, mediationListener: Any): Any {
        // Native ads are checked in canShow; the mediation listener is returned unchanged
        XMediatorLogger.info(Category.AppHarbr) { "Started monitoring: $adInfo" }
        return mediationListener
    }
}
