/*
 * Registers the NW-APS logging category as Category.aps and maps each AdType to a short label for
 * log messages.
 */
package com.drabenex.xmediator.mediation.aps.utils

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.logging.Category

private val logCategory = Category("NW-APS")

val Category.Companion.aps: Category
    get() = logCategory

fun AdType.toLogTag(): String =
    when(this) {
        AdType.BANNER -> "Banner"
        AdType.INTERSTITIAL -> "Interstitial"
        // Rewarded ads are tagged "Video" rather than "Rewarded".
        AdType.REWARDED -> "Video"
        else -> name
    }
