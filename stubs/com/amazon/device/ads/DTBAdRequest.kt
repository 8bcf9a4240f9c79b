/*
 * Stand-in for the Amazon APS SDK's bid request (not served by any registry). A request fails when
 * the SDK was not initialized or has no size; otherwise it answers a response built from the
 * requested slot and size: a fresh bid id and a price point from the size's area.
 */
package com.amazon.device.ads

import android.os.Bundle
import org.json.JSONObject
import java.util.UUID

open class DTBAdSize(val width: Int, val height: Int, val slotUUID: String) {
    var pubSettings: JSONObject? = null
        private set

    fun setPubSettings(settings: JSONObject) {
        pubSettings = settings
    }

    class DTBInterstitialAdSize(slotUUID: String) : DTBAdSize(320, 480, slotUUID)

    class DTBVideo(width: Int, height: Int, slotUUID: String) : DTBAdSize(width, height, slotUUID)
}

class AdError(val code: ErrorCode, val message: String) {
    enum class ErrorCode { NO_ERROR, NETWORK_ERROR, NETWORK_TIMEOUT, NO_FILL, INTERNAL_ERROR, REQUEST_ERROR }
}

interface DTBAdCallback {
    fun onFailure(adError: AdError)
    fun onSuccess(dtbAdResponse: DTBAdResponse)
}

class DTBAdResponse(val adSize: DTBAdSize, val bidId: String, val pricePoint: String) {
    val isVideo: Boolean get() = adSize is DTBAdSize.DTBVideo
    val renderingBundle: Bundle
        get() = Bundle().apply {
            putString("bid_id", bidId)
            putString("slot_uuid", adSize.slotUUID)
        }
    val displayCustomParams: Map<String, List<String>>
        get() = if (isVideo) emptyMap() else mapOf("aps_bid_id" to listOf(bidId), "aps_price" to listOf(pricePoint))
    val videoCustomParams: Map<String, List<String>>
        get() = if (isVideo) mapOf("aps_video_bid_id" to listOf(bidId), "aps_video_price" to listOf(pricePoint)) else emptyMap()
}

class DTBAdRequest {
    private var sizes: List<DTBAdSize> = emptyList()

    fun setSizes(vararg sizes: DTBAdSize) {
        this.sizes = sizes.toList()
    }

    /**
     * In this stub the callback runs before loadAd returns, and the price is built from the size's
     * area (320×50 gives "p16", 300×250 gives "p75"), unlike the APS SDK, which answers after a
     * network request with a server-given price point.
     */
    fun loadAd(callback: DTBAdCallback) {
        val size = sizes.firstOrNull()
        when {
            !AdRegistration.isInitialized() ->
                callback.onFailure(AdError(AdError.ErrorCode.INTERNAL_ERROR, "APS SDK is not initialized"))
            size == null -> callback.onFailure(AdError(AdError.ErrorCode.REQUEST_ERROR, "No ad size in the request"))
            else -> callback.onSuccess(
                DTBAdResponse(size, UUID.randomUUID().toString(), "p" + size.width * size.height / 1000)
            )
        }
    }
}

object SDKUtilities {
    fun getPricePoint(response: DTBAdResponse): String? = response.pricePoint

    fun getBidInfo(response: DTBAdResponse): String = JSONObject()
        .put("bidId", response.bidId)
        .put("slot", response.adSize.slotUUID)
        .put("width", response.adSize.width)
        .put("height", response.adSize.height)
        .put("video", response.isVideo)
        .toString()
}
