/*
 * Stand-in for the XMediator host SDK's bid slot and bid type (not served by any registry).
 */
package com.drabenex.xmediator.core.domain.initialization.entities

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

enum class BidType { MRAID, VAST }

data class BidSlot(
    val bidID: String,
    val adType: AdType? = null,
    val bidType: BidType? = null,
)
