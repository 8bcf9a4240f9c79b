/*
 * Wraps a bid response that has already been obtained as a mediation banner. load() builds a
 * DTBAdView, hands it the response's bid info and exposes it through view. The inner listener then
 * passes the SDK's callbacks on to the load and show listeners that the caller set. Every relay
 * uses a safe call, so events arriving while a listener is null are dropped. destroy() tears the
 * view down only when the network-wide bannerDestroy flag is on.
 */
package com.drabenex.xmediator.mediation.aps.adapter.mediation

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.amazon.device.ads.DTBAdBannerListener
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdView
import com.amazon.device.ads.SDKUtilities
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.initialization.entities.BidType
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.aps.XMediatorApsMediationNetwork
import com.drabenex.xmediator.mediation.aps.utils.aps
import com.drabenex.xmediator.mediation.aps.utils.toExtras

class ApsBannerAdapter(
    private val context: Context,
    private val dtbAdResponse: DTBAdResponse,
    val slotId: String?
) : BannerAdapter {

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * True because impressions are reported by onImpressionFired below, through
     * onNetworkImpression.
     */
    override var networkImpressionAware = true

    override var view: View? = null
    private var adView: DTBAdView? = null
    /**
     * Built once at construction, with a null slotId turned into an empty string and the bid type
     * fixed to MRAID; every log line prints it.
     */
    internal var extras = dtbAdResponse.toExtras(slotId.orEmpty(), BidType.MRAID)

    override fun destroy() {
        // The ad view is only destroyed when the network is configured to do so
        if (XMediatorApsMediationNetwork.bannerDestroy) adView?.destroy()
        XMediatorLogger.debug(Category.aps) { "ApsBannerAdapter:destroy -> $extras" }
    }

    override fun load() {
        XMediatorLogger.debug(Category.aps) { "ApsBannerAdapter:load -> $extras" }
        // Each call creates a fresh view and listener and replaces any earlier adView reference.
        adView = DTBAdView(context, BannerListener())
        // The bid info comes from the response given to the constructor, so every load renders
        // that same bid.
        val bidInfo = SDKUtilities.getBidInfo(dtbAdResponse)
        adView?.apply {
            fetchAd(bidInfo)
            // Wrap-content sizing lets the host container follow the creative's size.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Set right after fetchAd starts, so view is non-null once load() returns, even if loading
        // later fails.
        view = adView
    }

    /**
     * Inner, so each callback reads the adapter's current listeners and extras; the view argument
     * is ignored.
     */
    inner class BannerListener : DTBAdBannerListener {
        override fun onAdLoaded(view: View) {
            XMediatorLogger.debug(Category.aps) { "ApsBannerAdapter:onAdLoaded -> $extras" }
            loadListener?.onLoaded()
        }

        override fun onAdFailed(view: View) {
            XMediatorLogger.debug(Category.aps) { "ApsBannerAdapter:onAdFailed -> $extras" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(0))
        }

        override fun onImpressionFired(view: View) {
            XMediatorLogger.debug(Category.aps) { "ApsBannerAdapter:onImpressionFired -> $extras" }
            showListener?.onNetworkImpression()
        }

        override fun onAdOpen(view: View) {
            XMediatorLogger.debug(Category.aps) { "ApsBannerAdapter:onAdOpen -> $extras" }
            showListener?.onShowed()
        }

        override fun onAdClosed(view: View) {
            XMediatorLogger.debug(Category.aps) { "ApsBannerAdapter:onAdClosed -> $extras" }
            showListener?.onDismissed()
        }

        /**
         * This event is only logged, and no listener is notified.
         */
        override fun onAdLeftApplication(view: View) {
            XMediatorLogger.debug(Category.aps) { "ApsBannerAdapter:onAdLeftApplication -> $extras" }
        }

        override fun onAdClicked(view: View) {
            XMediatorLogger.debug(Category.aps) { "ApsBannerAdapter:onAdClicked -> $extras" }
            showListener?.onClicked()
        }
    }
}
