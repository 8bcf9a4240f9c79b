/*
 * Maps the host's mediation to the ad SDK type AppHarbr expects.
 */
package com.weldedor.xmediator.tools.appharbr.utils

import com.appharbr.sdk.engine.AdSdk
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityMediation

internal fun AdQualityMediation.toAdSdk(): AdSdk = when (this) {
    AdQualityMediation.ADMOB -> AdSdk.ADMOB
    AdQualityMediation.ADMANAGER -> AdSdk.GAM
    AdQualityMediation.APPLOVIN -> AdSdk.MAX
}
