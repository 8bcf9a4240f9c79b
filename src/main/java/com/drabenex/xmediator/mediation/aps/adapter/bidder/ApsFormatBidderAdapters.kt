/*
 * The two APS formats the X3M bidder asks for: display (banner, interstitial) and video
 * (rewarded). Each reads its own custom targeting from the response and joins it into keywords.
 */
package com.drabenex.xmediator.mediation.aps.adapter.bidder

import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.mediation.aps.utils.AdCache

private fun Map<String, String>.toKeywords(): String? =
    entries.joinToString(",") { "${it.key}:${it.value}" }.ifEmpty { null }

private fun Map<String, List<String>>.flatten(): Map<String, String> = mapValues { it.value.joinToString(",") }

internal class ApsDisplayBidderAdapter(bid: BidSlot, consent: ConsentConfiguration, adSize: DTBAdSize, adCache: AdCache?) :
    ApsBidderAdapter(bid, consent, adSize, adCache) {
    override fun getKeywords(dtbAdResponse: DTBAdResponse) = customTargeting(dtbAdResponse).toKeywords()

    override fun customTargeting(dtbAdResponse: DTBAdResponse) = dtbAdResponse.displayCustomParams.flatten()
}

internal class ApsVideoBidderAdapter(bid: BidSlot, consent: ConsentConfiguration, adSize: DTBAdSize, adCache: AdCache?) :
    ApsBidderAdapter(bid, consent, adSize, adCache) {
    override fun getKeywords(dtbAdResponse: DTBAdResponse) = customTargeting(dtbAdResponse).toKeywords()

    override fun customTargeting(dtbAdResponse: DTBAdResponse) = dtbAdResponse.videoCustomParams.flatten()
}
