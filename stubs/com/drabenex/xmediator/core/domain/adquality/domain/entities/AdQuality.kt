/*
 * Stand-in for the XMediator host SDK's ad-quality types (not served by any registry).
 */
package com.drabenex.xmediator.core.domain.adquality.domain.entities

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

enum class AdQualityMediation { ADMOB, ADMANAGER, APPLOVIN }

data class AdQualityAdInfo(
    val adType: AdType?,
    val mediation: AdQualityMediation,
    val ad: Any?,
    val adUnitId: String? = null,
)

data class AdQualityServiceConfiguration(val params: Map<String, Any>)

interface AdQualityAdMonitorListener {
    fun onAdBlocked(adInfo: AdQualityAdInfo, reload: Boolean)
}

interface AdQualityAdMonitor {
    fun canShow(): Boolean
    fun <T> getAdToShow(): T?
    fun start(adQualityListener: AdQualityAdMonitorListener, mediationListener: Any): Any
}
