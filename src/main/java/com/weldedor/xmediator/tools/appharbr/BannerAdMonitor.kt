/*
 * Monitors banner ads by registering the banner view with AppHarbr and returning the object
 * AppHarbr gives back for the mediation listener. Banners get no pre-show check.
 */
package com.weldedor.xmediator.tools.appharbr

import com.appharbr.sdk.engine.AppHarbr
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitor
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitorListener
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.xmediator.tools.appharbr.listener.AppHarbrListenerWrapper
import com.weldedor.xmediator.tools.appharbr.utils.toAdSdk

internal class BannerAdMonitor(private val adInfo: AdQualityAdInfo) : AdQualityAdMonitor {
    /**
     * No pre-show check, so banners are always allowed.
     */
    override fun canShow() = true

    override fun <T> getAdToShow(): T? {
        return adInfo.ad as? T
    }

    override fun start(adQualityListener: AdQualityAdMonitorListener, mediationListener: Any): Any {
        XMediatorLogger.debug(Category.AppHarbr) { "Starting to monitor banner ad: $adInfo" }

        // The reload flag is fixed to false here, while interstitials take it from
        // AppHarbrToggles.
        val listener = AppHarbrListenerWrapper(adQualityListener, adInfo, false)
        // With no ad there is nothing to register, so the caller's listener comes back unchanged.
        val ad = adInfo.ad ?: run {
            XMediatorLogger.warning(Category.AppHarbr) { "Failed to retrieve ad for ${adInfo.mediation}" }
            return mediationListener
        }
        // A null result from AppHarbr also falls back to the original mediation listener.
        return AppHarbr.addBannerView(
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
