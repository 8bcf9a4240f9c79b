/*
 * Passes AppHarbr's report of a blocked ad on to the host's ad-quality listener, with the ad info
 * of the monitored ad and whether the host should reload it.
 */
package com.weldedor.xmediator.tools.appharbr.listener

import com.appharbr.sdk.engine.AHListener
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitorListener
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class AppHarbrListenerWrapper(
    private val adQualityListener: AdQualityAdMonitorListener,
    private val adInfo: AdQualityAdInfo,
    private val reloadFlag: Boolean,
) : AHListener {
    override fun onAdBlocked(ad: Any?) {
        XMediatorLogger.info(Category.AppHarbr) { "AppHarbr blocked $adInfo, reload: $reloadFlag" }
        adQualityListener.onAdBlocked(adInfo, reloadFlag)
    }
}
