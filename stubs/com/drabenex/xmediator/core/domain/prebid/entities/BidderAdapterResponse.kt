/*
 * Stand-in for the XMediator host SDK's bidder response (not served by any registry).
 */
package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.domain.initialization.entities.BidType

data class BidderAdapterResponse(
    val response: Any?,
    val extras: Map<String, Any?>,
    val biddingExtras: Map<String, Any>,
    val bidType: BidType,
)
