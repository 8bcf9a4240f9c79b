/*
 * Wraps an APS bid response as a fullscreen rewarded ad for the mediation core. onLoad takes the
 * activity from the weak reference, builds a DTBAdInterstitial with a FullscreenListener and
 * fetches it with the response's bid info. SDK callbacks then reach the base class's load, show
 * and reward listeners. onLoad must run before onShowed, and onDestroy drops the interstitial.
 */
package com.drabenex.xmediator.mediation.aps.adapter.mediation

import android.app.Activity
import android.view.View
import com.amazon.device.ads.DTBAdInterstitial
import com.amazon.device.ads.DTBAdInterstitialListener
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.SDKUtilities
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.aps.utils.aps
import com.drabenex.xmediator.mediation.aps.utils.toExtras
import java.lang.ref.WeakReference

class ApsFullscreenAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val dtbAdResponse: DTBAdResponse,
    val slotId: String?
) : RewardedAdapter() {

    /**
     * An inner class, so it can use the outer adapter's listeners and extras; a listener that is
     * still null is skipped.
     */
    inner class FullscreenListener : DTBAdInterstitialListener {

        override fun onAdClicked(adView: View?) {
            XMediatorLogger.debug(Category.aps) { "ApsFullscreenAdapter:onAdClicked -> $extras" }
            showListener?.onClicked()
        }

        override fun onAdClosed(adView: View?) {
            XMediatorLogger.debug(Category.aps) { "ApsFullscreenAdapter:onAdClosed -> $extras" }
            showListener?.onDismissed()
        }

        override fun onAdFailed(view: View?) {
            XMediatorLogger.info(Category.aps) { "ApsFullscreenAdapter:onAdFailed -> $extras" }
            // The callback gets only a View and no error detail, so it always reports code 0.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(0))
        }

        override fun onAdLeftApplication(adView: View?) {
            XMediatorLogger.debug(Category.aps) { "ApsFullscreenAdapter:onAdLeftApplication -> $extras" }
        }

        override fun onAdLoaded(adView: View?) {
            XMediatorLogger.info(Category.aps) { "ApsFullscreenAdapter:onAdLoaded -> $extras" }
            loadListener?.onLoaded()
        }

        override fun onAdOpen(adView: View?) {
            XMediatorLogger.debug(Category.aps) { "ApsFullscreenAdapter:onAdOpen -> $extras" }
            showListener?.onShowed()
        }

        override fun onImpressionFired(view: View?) {
            XMediatorLogger.debug(Category.aps) { "ApsFullscreenAdapter:onImpressionFired -> $extras" }
            showListener?.onNetworkImpression()
        }
        /**
         * Only video completion grants the reward; closing early fires onAdClosed alone.
         */
        override fun onVideoCompleted(view: View?) {
            XMediatorLogger.debug(Category.aps) { "ApsFullscreenAdapter:onVideoCompleted -> $extras" }

            rewardListener?.onEarnReward()
        }
    }

    /**
     * Computed once at construction; a null slotId is passed as an empty string.
     */
    override val extras: String = dtbAdResponse.toExtras(slotId.orEmpty(), null)

    private var adView: DTBAdInterstitial? = null

    /**
     * Becomes true as soon as onLoad builds the interstitial, without waiting for onAdLoaded, and
     * false again after onDestroy.
     */
    override val isReady: Boolean
        get() = adView != null

    override fun onDestroy() {
        XMediatorLogger.debug(Category.aps) { "ApsFullscreenAdapter:onDestroy $extras" }
        this.adView = null
    }

    override fun onLoad() {
        // The reference may already be cleared, which sends the load down the MISSING_ACTIVITY
        // branch.
        val activity = activityWeakReference.get()

        XMediatorLogger.info(Category.aps) { "ApsFullscreenAdapter:onLoad -> $extras" }

        if (activity != null) {
            this.adView = DTBAdInterstitial(
                activity,
                FullscreenListener()
            )
            // Results of the fetch arrive later through FullscreenListener.onAdLoaded or
            // onAdFailed.
            this.adView?.fetchAd(SDKUtilities.getBidInfo(dtbAdResponse))
        } else {
            XMediatorLogger.error(Category.aps) { "ApsFullscreenAdapter:onLoad -> missing activity" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorMessage = "MISSING_ACTIVITY"))
        }
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.aps) { "ApsFullscreenAdapter:onShowed $extras" }
        // The activity argument is unused; the interstitial keeps the activity from onLoad, and
        // nothing happens if adView is null.
        this.adView?.show()
    }
}
