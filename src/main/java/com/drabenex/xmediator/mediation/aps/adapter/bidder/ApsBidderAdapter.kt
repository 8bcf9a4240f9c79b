/*
 * Fetches one APS bid for a slot and turns it into a BidderAdapterResponse for the mediation core.
 * getBids first rejects child-directed consent, then returns a cached DTBAdResponse when adCache
 * holds one for the slot id. Otherwise it sends a DTBAdRequest and suspends until the SDK callback
 * resumes the continuation; a live success is stored in adCache for the host to load. Both the
 * cached and the live path go through bidderAdapterResponse,
 * which calls the subclass hooks getKeywords and customTargeting and packs their results with the
 * raw response and the price point. Subclasses supply only these format-specific keywords and
 * targeting values.
 */
package com.drabenex.xmediator.mediation.aps.adapter.bidder

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.SDKUtilities
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.BidType
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.aps.utils.AdCache
import com.drabenex.xmediator.mediation.aps.utils.aps
import com.drabenex.xmediator.mediation.aps.utils.setConsentConfiguration
import com.drabenex.xmediator.mediation.aps.utils.toAdm
import com.drabenex.xmediator.mediation.aps.utils.toExtras
import com.drabenex.xmediator.mediation.aps.utils.toLogTag
import kotlin.coroutines.coroutineContext

/**
 * With adCache null, every getBids call goes to the network.
 */
internal abstract class ApsBidderAdapter(
    protected val bid: BidSlot,
    private val consent: ConsentConfiguration,
    private val adSize: DTBAdSize,
    private val adCache: AdCache? = null,
) : BidderAdapter {

    abstract fun getKeywords(dtbAdResponse: DTBAdResponse): String?

    abstract fun customTargeting(dtbAdResponse: DTBAdResponse): Map<String, String>

    /**
     * Binds a fresh callback to one continuation; each SDK outcome resumes it once with success or
     * error.
     */
    private fun createCallback(
        safeContinuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>,
        bidType: BidType
    ) = object : DTBAdCallback {
        override fun onFailure(adError: AdError) {
            XMediatorLogger.debug(Category.aps) {
                "$logTag SlotId ${bid.bidID} with Bidding: error ${adError.message} " +
                        "code ${adError.code} ordinal ${adError.code.ordinal}"
            }
            // The error code is the ordinal of the SDK's error enum, so it depends on the enum's
            // declaration order.
            safeContinuation.resume(
                error(
                    AdapterLoadError.RequestFailed(
                        errorCode = adError.code.ordinal,
                        reason = adError.message
                    )
                )
            )
        }

        override fun onSuccess(dtbAdResponse: DTBAdResponse) {
            adCache?.put(bid.bidID, dtbAdResponse)
            safeContinuation.resume(success(bidderAdapterResponse(dtbAdResponse, bidType)))
        }
    }

    private fun bidderAdapterResponse(
        dtbAdResponse: DTBAdResponse,
        bidType: BidType
    ): BidderAdapterResponse {
        XMediatorLogger.debug(Category.aps) { "ApsBidderAdapter -> $logTag  onSuccess ${dtbAdResponse.toExtras(bid.bidID, bidType)} renderingBundle:${dtbAdResponse.renderingBundle}" }
        // A null price point is only logged as a warning; the bid still succeeds, just without a
        // hashed_ecpm entry.
        val pricePoint = SDKUtilities.getPricePoint(dtbAdResponse)
        if (pricePoint == null) {
            XMediatorLogger.warning(Category.aps) { "Hashcode was null for BidId: ${dtbAdResponse.bidId}" }
        }
        val keywords = getKeywords(dtbAdResponse)
        // The subclass map is merged with its toAdm() result; on a shared key the toAdm value
        // wins, because map plus keeps the right-hand entry.
        val customTargeting = customTargeting(dtbAdResponse).let {
            it + it.toAdm()
        }
        // response is always null here; consumers get the keywords, the raw DTBAdResponse, the
        // targeting and the slot id through extras.
        return BidderAdapterResponse(
            response = null,
            extras = mapOf(
                "keywords" to keywords,
                "dtb_ad_response" to dtbAdResponse,
                "custom_targeting" to customTargeting,
                "key_slot_id" to bid.bidID
            ),
            biddingExtras = if (pricePoint == null) mapOf() else mapOf("hashed_ecpm" to pricePoint),
            bidType = bidType
        )
    }

    override suspend fun getBids(): Either<AdapterLoadError, BidderAdapterResponse> {
        XMediatorLogger.debug(Category.aps) { "ApsBidderAdapter:getBids ${logTag} slotId:${bid.bidID}" }
        // Runs before the cache lookup, so a cached bid is never returned for child-directed
        // consent; null or false lets the request proceed.
        if (consent.isChildDirected == true) return error(
            AdapterLoadError.RequestFailed(
                errorCode = 100200,
                reason = "coppa_not_supported",
                error = "Is child directed set to true but not supported by the network"
            )
        )
        // A cache hit skips the network entirely; a missing bidType defaults to MRAID here, while
        // the live request below defaults to VAST.
        adCache?.get(bid.bidID)?.let {
            XMediatorLogger.debug(Category.aps) { "ApsBidderAdapter cached bidId:${bid.bidID}" }
            return success(
                bidderAdapterResponse(
                    it,
                    bidType = bid.bidType ?: BidType.MRAID
                )
            )
        }
        // Suspends the coroutine until the DTBAdCallback resumes safeContinuation with a success
        // or an error.
        return wrapCallback(coroutineContext) { safeContinuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>> ->
            val dtbAdRequest = DTBAdRequest()
            // Consent is applied to the shared adSize before it is attached, so each request
            // mutates that same size object.
            adSize.setConsentConfiguration(consent)
            dtbAdRequest.setSizes(adSize)
            dtbAdRequest.loadAd(createCallback(safeContinuation, bid.bidType ?: BidType.VAST))
        }
    }

    /**
     * Falls back to "unknown-ad-type" when the bid slot has no ad type.
     */
    private val logTag
        get() = bid.adType?.toLogTag() ?: "unknown-ad-type"
}
