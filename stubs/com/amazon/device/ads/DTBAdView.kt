/*
 * Stand-in for the Amazon APS SDK's renderers (not served by any registry). Both read the bid info
 * that SDKUtilities.getBidInfo gives and report on the main thread: unreadable bid info fails the
 * load. A banner fires its impression once it is attached to a window and its click when tapped;
 * an interstitial's show plays open, impression, video completion (video bids only) and close.
 */
package com.amazon.device.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import org.json.JSONException
import org.json.JSONObject

interface DTBAdBannerListener {
    fun onAdLoaded(view: View)
    fun onAdFailed(view: View)
    fun onImpressionFired(view: View)
    fun onAdOpen(view: View)
    fun onAdClosed(view: View)
    fun onAdLeftApplication(view: View)
    fun onAdClicked(view: View)
}

interface DTBAdInterstitialListener {
    fun onAdClicked(adView: View?)
    fun onAdClosed(adView: View?)
    fun onAdFailed(view: View?)
    fun onAdLeftApplication(adView: View?)
    fun onAdLoaded(adView: View?)
    fun onAdOpen(adView: View?)
    fun onImpressionFired(view: View?)
    fun onVideoCompleted(view: View?)
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

private fun readBidInfo(bidInfo: String): JSONObject? =
    try { JSONObject(bidInfo).takeIf { it.has("bidId") } } catch (e: JSONException) { null }

class DTBAdView(context: Context, private val listener: DTBAdBannerListener) : FrameLayout(context) {
    private var loaded = false
    private var impressionFired = false
    var destroyed = false
        private set

    fun fetchAd(bidInfo: String) {
        val bid = readBidInfo(bidInfo)
        mainHandler.post {
            if (destroyed) return@post
            if (bid == null) return@post listener.onAdFailed(this)
            loaded = true
            setBackgroundColor(Color.rgb(35, 47, 62))
            setOnClickListener { if (!destroyed) listener.onAdClicked(this) }
            listener.onAdLoaded(this)
            if (isAttachedToWindow) fireImpression()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded) fireImpression()
    }

    private fun fireImpression() {
        if (destroyed || impressionFired) return
        impressionFired = true
        listener.onImpressionFired(this)
    }

    fun destroy() {
        destroyed = true
        setOnClickListener(null)
        removeAllViews()
    }
}

class DTBAdInterstitial(private val activity: Activity, private val listener: DTBAdInterstitialListener) {
    private var bid: JSONObject? = null

    fun fetchAd(bidInfo: String) {
        val read = readBidInfo(bidInfo)
        mainHandler.post {
            bid = read
            if (read == null) listener.onAdFailed(null) else listener.onAdLoaded(null)
        }
    }

    fun show() {
        val shown = bid ?: return
        mainHandler.post {
            listener.onAdOpen(null)
            listener.onImpressionFired(null)
            if (shown.optBoolean("video")) listener.onVideoCompleted(null)
            listener.onAdClosed(null)
        }
    }
}
