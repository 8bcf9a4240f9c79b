/*
 * Requests an APS bid for one slot and hands a successful response to the LevelPlay mediation
 * bridge instead of returning it. getBids suspends through wrapCallback, builds a DTBAdRequest
 * from the consent-configured size and loads it with a callback built by createCallback. On
 * success the callback forwards the bid info, price point and slot id through
 * sendResponseToLevelPlayMediation, which uses reflection to call a static setter picked by ad
 * type. Both callback paths then resume the continuation with a Skipped error, so this adapter's
 * own result never carries a bid.
 */
package com.drabenex.xmediator.mediation.aps.metamediation

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.SDKUtilities
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.BidType
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.aps.utils.aps
import com.drabenex.xmediator.mediation.aps.utils.setConsentConfiguration
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

internal class ApsLevelPlayClientBidderAdapter(
    private val adType: AdType,
    private val bid: BidSlot,
    private val adSize: DTBAdSize,
    private val consent: ConsentConfiguration,
) : BidderAdapter {
    /**
     * Builds the APS callback tied to one continuation. Each of its two methods logs the outcome
     * and resumes that continuation once.
     */
    private fun createCallback(
        continuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>,
        bidType: BidType,
    ) = object : DTBAdCallback {
        override fun onSuccess(adResponse: DTBAdResponse) {
            XMediatorLogger.info(Category.aps) { "${adType.name} LevelPlay Mediation - Loaded slotId ${bid.bidID}" }
            sendResponseToLevelPlayMediation(
                adType = adType, adSize = adSize, slotId = bid.bidID, dtbAdResponse = adResponse
            )
            // The result is a Skipped error even on success, because the bid has already been
            // handed to the LevelPlay bridge just above.
            continuation.resume(error(AdapterLoadError.Skipped("LevelPlay Mediation will handle APS response")))
        }

        override fun onFailure(adError: AdError) {
            XMediatorLogger.info(Category.aps) { "${adType.name} LevelPlay Mediation - Failed to load slotId ${bid.bidID}. Error: [code=${adError.code}, message=${adError.message}]" }
            // A failure gives the same Skipped error as a success, with only the reason text
            // differing.
            continuation.resume(error(AdapterLoadError.Skipped("APS returned error")))
        }
    }

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    private fun sendResponseToLevelPlayMediation(
        adType: AdType,
        adSize: DTBAdSize,
        slotId: String,
        dtbAdResponse: DTBAdResponse
    ) {
        // Any Throwable is logged as a warning and swallowed, such as a missing bridge class, a
        // missing method or an exception thrown inside the setter. The success callback therefore
        // still resumes with Skipped.
        try {
            val jsonObject = JSONObject().apply {
                put("bidInfo", SDKUtilities.getBidInfo(dtbAdResponse))
                put("pricePointEncoded", SDKUtilities.getPricePoint(dtbAdResponse))
                put("uuid", slotId)
            }
            // The LevelPlay APS bridge is looked up by reflection and receives the bid statically
            val levelPlayMediationApsClassObject =
                Class.forName("com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS")
            // Only banners add width and height to the payload. Interstitial and rewarded send
            // just bidInfo, pricePointEncoded and uuid. Any other AdType throws, and the catch
            // below logs it.
            val setResponseMethodName = when (adType) {
                AdType.BANNER -> {
                    jsonObject.put("width", adSize.width)
                    jsonObject.put("height", adSize.height)
                    "setBannerResponse"
                }

                AdType.INTERSTITIAL -> {
                    "setInterstitialResponse"
                }

                AdType.REWARDED -> {
                    "setRewardedResponse"
                }

                else -> throw IllegalArgumentException("LevelPlay Mediation does not take ${adType.name}")
            }
            val setResponseMethod = levelPlayMediationApsClassObject.getMethod(
                setResponseMethodName, String::class.java, JSONObject::class.java
            )
            // The receiver is null because the setter is called as a static method taking (String,
            // JSONObject). The slot id goes in both as the first argument and as uuid inside the
            // JSON.
            setResponseMethod.invoke(null, slotId, jsonObject)
        } catch (e: Throwable) {
            XMediatorLogger.warning(Category.aps) { "LevelPlay Mediation - Could not notify to APS in MAX adapter. Error: ${e.message}" }
        }

    }

    override suspend fun getBids(): Either<AdapterLoadError, BidderAdapterResponse> =
        wrapCallback(coroutineContext) { continuation ->
            val dtbAdRequest = DTBAdRequest()
            // Consent is applied to the size before the size is attached to the request.
            adSize.setConsentConfiguration(consent)
            dtbAdRequest.setSizes(adSize)
            dtbAdRequest.loadAd(createCallback(continuation, bid.bidType ?: BidType.VAST))
        }
}
