/*
 * The monitor for ads AppHarbr doesn't check: before initialization, app open and unknown types.
 * It allows every ad, has no ad of its own to show and hands the mediation listener back as it is.
 */
package com.weldedor.xmediator.tools.appharbr

import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitor
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitorListener

internal class EmptyAdQualityAdMonitor : AdQualityAdMonitor {
    override fun canShow() = true

    override fun <T> getAdToShow(): T? = null

    override fun start(adQualityListener: AdQualityAdMonitorListener, mediationListener: Any): Any = mediationListener
}
