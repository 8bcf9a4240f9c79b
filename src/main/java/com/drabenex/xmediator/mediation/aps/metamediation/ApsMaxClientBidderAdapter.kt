/*
 * Requests an APS bid for one slot and, instead of returning it, forwards the APS response or
 * error to a MAX mediation class looked up by reflection. getBids first asks ApsMaxUsedSlotIds
 * whether the slot id may be used, and if not it returns Skipped without any request. Otherwise
 * wrapCallback suspends while a DTBAdRequest loads with consent applied to the size, and the
 * callback object resumes that continuation. Both callback paths forward the result through
 * sendResponseToMaxMediation and then resume with Skipped, so the caller never receives a bid
 * response from this adapter.
 */
package com.drabenex.xmediator.mediation.aps.metamediation

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.BidType
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.aps.utils.aps
import com.drabenex.xmediator.mediation.aps.utils.setConsentConfiguration
import kotlin.coroutines.coroutineContext

internal class ApsMaxClientBidderAdapter(
    internal val bid: BidSlot,
    private val adSize: DTBAdSize,
    private val consent: ConsentConfiguration
) : BidderAdapter {

    override suspend fun getBids(): Either<AdapterLoadError, BidderAdapterResponse> {
        XMediatorLogger.debug(Category.aps) { "Max Mediation - ApsBidderAdapter:getBids slotId:${bid.bidID}" }
        // When ApsMaxUsedSlotIds rejects the slot id, no APS request is made and the caller gets a
        // Skipped error.
        if (!ApsMaxUsedSlotIds.canUseSlotId(bid.bidID))
            return AdapterLoadError.Skipped("Slot Id ${bid.bidID} was already used").error()

        return wrapCallback(coroutineContext) {
            val adRequest = DTBAdRequest()
            // Consent is written onto the adSize held by this adapter, so each call changes that
            // same DTBAdSize before it is attached to the request.
            adSize.setConsentConfiguration(consent)
            adRequest.setSizes(adSize)
            // The continuation supplied by wrapCallback is passed to the callback, which resumes
            // it exactly once from onSuccess or onFailure.
            adRequest.loadAd(createCallback(it, bid.bidType ?: BidType.VAST))
        }
    }

    private fun createCallback(
        continuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>,
        bidType: BidType
    ): DTBAdCallback =
        object : DTBAdCallback {
            override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                XMediatorLogger.info(Category.aps) { "Max Mediation - Loaded slotId ${bid.bidID}" }

                sendResponseToMaxMediation("setAdResponse",  bid.bidID, dtbAdResponse)
                // Resumes with Skipped even on success, so the response goes only to MAX.
                continuation.resume(AdapterLoadError.Skipped("Max Mediation will handle APS response").error())
            }

            override fun onFailure(adError: AdError) {
                XMediatorLogger.info(Category.aps) {
                    "Max Mediation - Failed to load slotId ${bid.bidID}. Error: [code=${adError.code}, message=${adError.message}]"
                }
                sendResponseToMaxMediation("setAdError", bid.bidID, adError)
                continuation.resume(AdapterLoadError.Skipped("Max Mediation will handle APS error").error())
            }
        }

    /**
     * Calls a static method named methodName taking (String, Object) on the MAX APS class. A
     * missing class or method, or an exception from the call, is caught and logged as a warning,
     * and the continuation is still resumed afterwards.
     */
    private fun sendResponseToMaxMediation(
        methodName: String,
        slotId: String,
        response: Any?
    ) {
        runCatching {
            val mediationClass = Class.forName("com.drabenex.xmediator.mediation.applovin.max.aps.MaxMediationAPS")
            val setterMethod = mediationClass.getMethod(methodName, String::class.java, Object::class.java)
            // The null receiver only works because the target method is static.
            setterMethod.invoke(null, slotId, response)
        }.onFailure {
            XMediatorLogger.warning(Category.aps) { "Max Mediation - Could not notify to APS in MAX adapter. Error: ${it.message}" }
        }
    }
}
