/*
 * Stand-in for the AppHarbr ad-quality SDK (not served by any registry). It is initialized while
 * its last initialize had a non-blank api key. It judges an ad by its content (a view's content
 * description, else the ad's text): content naming a redirect or malware is BLOCKED, other content
 * VERIFIED, and a wrapper with no ad yet UNKNOWN. Registering an ad checks it at once, or, for an
 * AdMob or Ad Manager wrapper, when the returned listener hears that the ad loaded; a blocked ad is
 * reported to the AHListener.
 */
package com.appharbr.sdk.engine

import android.content.Context
import android.view.View

enum class AdStateResult { UNKNOWN, VERIFIED, BLOCKED }

enum class AdSdk { ADMOB, GAM, MAX }

class AdResult(val adStateResult: AdStateResult)

class AHSdkConfiguration(val apiKey: String)

interface AHInitListener {
    fun onSuccess()
    fun onFailure(reason: String)
}

interface AHListener {
    fun onAdBlocked(ad: Any?)
}

/**
 * An AdMob or Ad Manager fullscreen ad, filled in when the load reaches AppHarbr's listener.
 */
abstract class AHWrappedAd {
    internal var ad: Any? = null
}

/**
 * What AppHarbr gives back in place of the mediation listener: the host reports the loaded ad here
 * and keeps using the original listener.
 */
class AHLoadListener(val mediationListener: Any, private val onLoaded: (Any) -> Unit) {
    fun onAdLoaded(ad: Any) = onLoaded(ad)
}

object AppHarbr {
    private val blockedMarkers = listOf("redirect", "malware")
    private var apiKey: String? = null

    fun initialize(context: Context, configuration: AHSdkConfiguration, listener: AHInitListener) {
        apiKey = configuration.apiKey.ifBlank { null }
        if (apiKey == null) listener.onFailure("Invalid api key") else listener.onSuccess()
    }

    fun isInitialized(): Boolean = apiKey != null

    fun addBannerView(adSdk: AdSdk, view: Any, mediationListener: Any, listener: AHListener): Any? =
        register(view, mediationListener, listener)

    fun addInterstitial(adSdk: AdSdk, ad: Any?, mediationListener: Any, listener: AHListener): Any? =
        register(ad, mediationListener, listener)

    fun addRewardedAd(adSdk: AdSdk, ad: Any?, mediationListener: Any, listener: AHListener): Any? =
        register(ad, mediationListener, listener)

    fun getInterstitialResult(ad: Any?) = AdResult(judge(ad))

    fun getRewardedResult(ad: Any?) = AdResult(judge(ad))

    fun shouldBlockNativeAd(adSdk: AdSdk, ad: Any, adUnitId: String?) = AdResult(judge(ad))

    private fun register(ad: Any?, mediationListener: Any, listener: AHListener): AHLoadListener? {
        if (!isInitialized() || ad == null) return null
        if (ad !is AHWrappedAd) report(ad, listener)
        return AHLoadListener(mediationListener) { loaded ->
            (ad as? AHWrappedAd)?.ad = loaded
            report(ad, listener)
        }
    }

    private fun report(ad: Any, listener: AHListener) {
        if (judge(ad) == AdStateResult.BLOCKED) listener.onAdBlocked(ad)
    }

    private fun judge(ad: Any?): AdStateResult {
        val content = (if (ad is AHWrappedAd) ad.ad else ad) ?: return AdStateResult.UNKNOWN
        val text = (content as? View)?.contentDescription?.toString() ?: content.toString()
        return if (blockedMarkers.any { text.contains(it, ignoreCase = true) }) AdStateResult.BLOCKED
        else AdStateResult.VERIFIED
    }
}
