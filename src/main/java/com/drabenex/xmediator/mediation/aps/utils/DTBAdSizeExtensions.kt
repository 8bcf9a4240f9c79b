/*
 * Builds DTBAdSize objects for banner, interstitial and video requests, each keyed by the slot's
 * bidID, and attaches a privacy setting derived from consent to a size. Video dimensions follow
 * the screen orientation and fall back to landscape when the orientation can't be read.
 */
package com.drabenex.xmediator.mediation.aps.utils

import android.content.Context
import android.content.res.Configuration
import com.amazon.device.ads.DTBAdSize
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import org.json.JSONException
import org.json.JSONObject

fun getBannerSize(bannerSize: BannerSize, bidSlot: BidSlot): DTBAdSize =
    DTBAdSize(
        bannerSize.width,
        bannerSize.height,
        bidSlot.bidID
    )

fun getInterstitialSize(bidSlot: BidSlot): DTBAdSize =
    DTBAdSize.DTBInterstitialAdSize(bidSlot.bidID)

/**
 * Example: a portrait device gives 390x640, while a landscape device or a null context gives
 * 640x390.
 */
fun getVideoSize(context: Context?, bidSlot: BidSlot): DTBAdSize {
    // Only an exact ORIENTATION_LANDSCAPE picks landscape, so a resolved but undefined orientation
    // gets the portrait dimensions.
    val orientation = context.screenOrientation

    val (width, height) =
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            LANDSCAPE_WIDTH to LANDSCAPE_HEIGHT
        else
            PORTRAIT_WIDTH to PORTRAIT_HEIGHT

    return DTBAdSize.DTBVideo(width, height, bidSlot.bidID)
}

/**
 * A null doNotSell leaves the size's pub settings untouched. true sets us_privacy to "1-Y-" and
 * false sets it to "1-N-".
 */
fun DTBAdSize.setConsentConfiguration(consentConfiguration: ConsentConfiguration) {
    consentConfiguration.doNotSell?.let {
        setPubSettings(createPrivacyObject(it))
    }
}

// - Private

// Falls back to landscape when the orientation can't be resolved
private val Context?.screenOrientation: Int
    get() = this?.applicationContext?.resources?.configuration?.orientation
        ?: Configuration.ORIENTATION_LANDSCAPE

private fun createPrivacyObject(doNotSell: Boolean): JSONObject {
    val privacy = JSONObject()
    try {
        val value = if (doNotSell) "1-Y-" else "1-N-"
        privacy.put("us_privacy", value)
    } catch (exception: JSONException) {
        XMediatorLogger.error(Category.aps) { "Failed to create privacy json object: ${exception.message}" }
    }
    return privacy
}

// - Constants

private const val LANDSCAPE_WIDTH = 640

private const val LANDSCAPE_HEIGHT = 390

private const val PORTRAIT_WIDTH = 390

private const val PORTRAIT_HEIGHT = 640
