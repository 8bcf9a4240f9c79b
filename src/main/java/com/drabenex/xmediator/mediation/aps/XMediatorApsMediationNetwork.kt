/*
 * The APS network as the XMediator host sees it. initialize parses the host's params and sets up
 * the SDK. bidderAdapter builds the size for the slot's ad type and picks the bidder by the target
 * mediation: X3M (and ADMOB) bid directly and cache the response, MAX and LEVELPLAY hand it to
 * their bridges. When the host loads a won bid, bannerAdapter and fullscreenAdapter take the cached
 * response for the slot id once.
 */
package com.drabenex.xmediator.mediation.aps

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.mediation.aps.adapter.ApsInitializer
import com.drabenex.xmediator.mediation.aps.adapter.bidder.ApsDisplayBidderAdapter
import com.drabenex.xmediator.mediation.aps.adapter.bidder.ApsVideoBidderAdapter
import com.drabenex.xmediator.mediation.aps.adapter.mediation.ApsBannerAdapter
import com.drabenex.xmediator.mediation.aps.adapter.mediation.ApsFullscreenAdapter
import com.drabenex.xmediator.mediation.aps.entities.ApsInitParams
import com.drabenex.xmediator.mediation.aps.entities.TargetMediation
import com.drabenex.xmediator.mediation.aps.metamediation.ApsLevelPlayClientBidderAdapter
import com.drabenex.xmediator.mediation.aps.metamediation.ApsMaxClientBidderAdapter
import com.drabenex.xmediator.mediation.aps.utils.AdCache
import com.drabenex.xmediator.mediation.aps.utils.getBannerSize
import com.drabenex.xmediator.mediation.aps.utils.getInterstitialSize
import com.drabenex.xmediator.mediation.aps.utils.getVideoSize
import java.lang.ref.WeakReference

object XMediatorApsMediationNetwork {

    /**
     * Set by the host; when false, destroying a banner leaves its APS view alive.
     */
    @Volatile
    var bannerDestroy: Boolean = false

    private val adCache = AdCache()

    fun initialize(activity: WeakReference<Activity>, params: Map<String, Any>): Either<AdapterLoadError, Unit> =
        when (val initParams = ApsInitParams.create(params)) {
            is Either.Success -> ApsInitializer.initialize(activity, initParams.value)
            is Either.Error -> initParams
        }

    /**
     * Null for ad types APS doesn't bid on, and for a banner slot without a size.
     */
    fun bidderAdapter(bidSlot: BidSlot, consent: ConsentConfiguration, bannerSize: BannerSize? = null): BidderAdapter? {
        val adType = bidSlot.adType
        val adSize = when (adType) {
            AdType.BANNER -> getBannerSize(bannerSize ?: return null, bidSlot)
            AdType.INTERSTITIAL -> getInterstitialSize(bidSlot)
            AdType.REWARDED -> getVideoSize(ApsInitializer.applicationContext, bidSlot)
            else -> return null
        }
        return when (ApsInitializer.targetMediation) {
            TargetMediation.MAX -> ApsMaxClientBidderAdapter(bidSlot, adSize, consent)
            TargetMediation.LEVELPLAY -> ApsLevelPlayClientBidderAdapter(adType, bidSlot, adSize, consent)
            else ->
                if (adType == AdType.REWARDED) ApsVideoBidderAdapter(bidSlot, consent, adSize, adCache)
                else ApsDisplayBidderAdapter(bidSlot, consent, adSize, adCache)
        }
    }

    fun bannerAdapter(context: Context, slotId: String): BannerAdapter? =
        adCache.pull(slotId)?.let { ApsBannerAdapter(context, it, slotId) }

    fun fullscreenAdapter(activity: WeakReference<Activity>, slotId: String): RewardedAdapter? =
        adCache.pull(slotId)?.let { ApsFullscreenAdapter(activity, it, slotId) }
}
