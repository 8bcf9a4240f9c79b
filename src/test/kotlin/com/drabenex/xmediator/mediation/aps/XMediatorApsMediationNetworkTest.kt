/*
 * Exercises XMediatorApsMediationNetwork under Robolectric: initialize with host params, bid per
 * target mediation, then load and show the won bids through the banner and fullscreen adapters.
 * The helpers init, bid and response wrap the network calls, and response pulls the DTBAdResponse
 * out of a successful bid's extras. Callbacks from every adapter append to one list, and tests
 * assert on its exact order. The network, ApsInitializer, AdRegistration and the bridge maps are
 * process-wide objects, so every test first calls init to set the target mediation it relies on.
 */
package com.drabenex.xmediator.mediation.aps

import android.app.Activity
import android.os.Looper
import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdView
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.BidType
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError.RequestFailed
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError.Skipped
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.mediation.applovin.max.aps.MaxMediationAPS
import com.drabenex.xmediator.mediation.aps.adapter.ApsInitializer
import com.drabenex.xmediator.mediation.aps.entities.TargetMediation
import com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class XMediatorApsMediationNetworkTest {
    /**
     * setup() yields a resumed activity, which the banner view and fullscreen shows need.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val network = XMediatorApsMediationNetwork
    /**
     * Each callback appends a short tag. Failures include the error's string form, so tests
     * compare exact errors.
     */
    private val events = mutableListOf<String>()
    private val listener = object : LoadableListener, AdapterShowListener, RewardListener {
        override fun onLoaded() { events += "loaded" }
        override fun onFailedToLoad(error: AdapterLoadError) { events += "failed $error" }
        override fun onShowed() { events += "showed" }
        override fun onClicked() { events += "clicked" }
        override fun onDismissed() { events += "dismissed" }
        override fun onNetworkImpression() { events += "impression" }
        override fun onEarnReward() { events += "reward" }
    }

    /**
     * The vararg pairs become the host's params map, and the activity is passed in a live weak
     * reference.
     */
    private fun init(vararg params: Pair<String, Any>) = network.initialize(WeakReference(activity), mapOf(*params))

    /**
     * Always passes a 320x50 size, so banner slots never hit the null return. The !! still
     * requires the slot type to be banner, interstitial or rewarded.
     */
    private fun bid(slot: BidSlot, consent: ConsentConfiguration = ConsentConfiguration()) =
        runBlocking { network.bidderAdapter(slot, consent, BannerSize(320, 50))!!.getBids() }

    /**
     * Assumes a success. An error result throws ClassCastException, which fails the test at that
     * point.
     */
    private fun Either<AdapterLoadError, BidderAdapterResponse>.response() =
        (this as Either.Success).value.extras["dtb_ad_response"] as DTBAdResponse

    /**
     * Runs the tasks posted to the main looper, so adapter callbacks arrive before the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun initializeReadsTheHostParams() {
        // "LevelPlay" and "TRUE" match regardless of case, and LevelPlay registers IRON_SOURCE as
        // the APS network info.
        assertEquals(success(Unit), init("app_id" to "app-1", "target_mediation" to "LevelPlay", "test" to "TRUE"))
        assertEquals(TargetMediation.LEVELPLAY, ApsInitializer.targetMediation)
        assertEquals(DTBAdNetwork.IRON_SOURCE, AdRegistration.networkInfo?.network)
        assertTrue(AdRegistration.testing)

        // An unknown target falls back to X3M. The Int 1 for test leaves testing false, and this
        // shows testing is reset on each initialize.
        init("app_id" to "app-1", "target_mediation" to "unknown", "test" to 1)
        assertEquals(TargetMediation.X3M, ApsInitializer.targetMediation)
        assertFalse(AdRegistration.testing)

        // Without app_id, initialize fails with Initialization even when a target is given.
        assertEquals(error(AdapterLoadError.Initialization), init("target_mediation" to "max"))
        // A cleared weak reference fails before any setup, with reason MISSING_ACTIVITY.
        assertEquals(
            error(RequestFailed(reason = "MISSING_ACTIVITY")),
            network.initialize(WeakReference(null), mapOf("app_id" to "app-1"))
        )
    }

    @Test
    fun x3mBidIsCachedUntilTheHostLoadsIt() {
        init("app_id" to "app-1")
        val slot = BidSlot("banner-1", AdType.BANNER, BidType.MRAID)
        // doNotSell true shows up as us_privacy "1-Y-" in the request size's pub settings, as
        // checked below.
        val first = bid(slot, ConsentConfiguration(doNotSell = true)) as Either.Success
        val response = first.response()
        val targeting = first.value.extras["custom_targeting"] as Map<*, *>
        assertEquals(response.bidId, targeting["aps_bid_id"])
        // adm is the JSON of every other targeting entry, the form toAdm produces.
        assertEquals(JSONObject(targeting - "adm").toString(), targeting["adm"])
        // Keywords join the display custom params as key:value with commas, and adm is not among
        // them. The "p16" price also appears as hashed_ecpm in biddingExtras.
        assertEquals("aps_bid_id:${response.bidId},aps_price:p16", first.value.extras["keywords"])
        assertEquals(mapOf("hashed_ecpm" to "p16"), first.value.biddingExtras)
        assertEquals("1-Y-", response.adSize.pubSettings?.getString("us_privacy"))

        // Bidding again before any load returns the very same cached response.
        assertSame(response, bid(slot).response())
        // The first bannerAdapter call takes the cached response, and the second finds nothing.
        assertTrue(network.bannerAdapter(activity, "banner-1") != null)
        assertNull(network.bannerAdapter(activity, "banner-1"))
        // Once the response is pulled, a new bid makes a fresh request.
        assertNotSame(response, bid(slot).response())
    }

    @Test
    fun x3mBidErrors() {
        init("app_id" to "app-1")
        val slot = BidSlot("inter-1", AdType.INTERSTITIAL)
        val coppa = "Is child directed set to true but not supported by the network"
        // Child-directed consent is refused with code 100200 and reason coppa_not_supported.
        assertEquals(
            error(RequestFailed(errorCode = 100200, reason = "coppa_not_supported", error = coppa)),
            bid(slot, ConsentConfiguration(isChildDirected = true))
        )
        // NATIVE is not an APS bid type, so no adapter is built, even without a banner size.
        assertNull(network.bidderAdapter(BidSlot("native-1", AdType.NATIVE), ConsentConfiguration()))

        // An empty app_id makes the bid fail, with errorCode equal to the ordinal of
        // AdError.ErrorCode.INTERNAL_ERROR.
        init("app_id" to "")
        val failed = (bid(slot) as Either.Error).error as RequestFailed
        assertEquals(AdError.ErrorCode.INTERNAL_ERROR.ordinal, failed.errorCode)
    }

    @Test
    fun maxGetsEachSlotOnce() {
        init("app_id" to "app-1", "target_mediation" to "max")
        val slot = BidSlot("max-1", AdType.INTERSTITIAL)
        // Under MAX the bid returns Skipped, and the response is stored in
        // MaxMediationAPS.responses under the slot id.
        assertEquals(error(Skipped("Max Mediation will handle APS response")), bid(slot))
        assertTrue(MaxMediationAPS.responses["max-1"] is DTBAdResponse)
        // ApsMaxUsedSlotIds is process-wide, so max-1 stays used for the rest of the run and any
        // later bid for it is Skipped.
        assertEquals(error(Skipped("Slot Id max-1 was already used")), bid(slot))

        init("app_id" to "", "target_mediation" to "max")
        // A failed MAX bid is also Skipped, and its AdError goes to MaxMediationAPS.errors under
        // the slot id.
        assertEquals(error(Skipped("Max Mediation will handle APS error")), bid(BidSlot("max-2", AdType.REWARDED)))
        assertTrue(MaxMediationAPS.errors["max-2"] is AdError)
    }

    @Test
    fun levelPlayGetsTheBidByFormat() {
        init("app_id" to "app-1", "target_mediation" to "levelplay")
        // LevelPlay keys responses as format:slot. The banner entry carries the 320x50 size and
        // the slot id as uuid.
        assertEquals(error(Skipped("LevelPlay Mediation will handle APS response")), bid(BidSlot("lp-1", AdType.BANNER)))
        val banner = LevelPlayMediationAPS.responses["banner:lp-1"]!!
        assertEquals(listOf(320, 50, "lp-1"), listOf(banner.get("width"), banner.get("height"), banner.get("uuid")))

        bid(BidSlot("lp-2", AdType.REWARDED))
        val rewarded = LevelPlayMediationAPS.responses["rewarded:lp-2"]!!
        // The rewarded entry has no top-level width. Its size sits inside the bidInfo JSON string,
        // with height 640.
        assertFalse(rewarded.has("width"))
        assertEquals(JSONObject(rewarded.getString("bidInfo")).get("height"), 640)
    }

    @Test
    fun bannerLoadsShowsAndIsDestroyedByTheFlag() {
        init("app_id" to "app-1")
        bid(BidSlot("banner-2", AdType.BANNER))
        val banner = network.bannerAdapter(activity, "banner-2")!!
        banner.loadListener = listener
        banner.showListener = listener
        banner.load()
        idle()
        activity.setContentView(banner.view)
        banner.view!!.performClick()
        // The order is loaded after the idle, impression when the view is attached, and clicked on
        // performClick.
        assertEquals(listOf("loaded", "impression", "clicked"), events)

        // bannerDestroy is process-wide. When false, destroy leaves the DTBAdView alive, and when
        // true the same banner's view is destroyed.
        network.bannerDestroy = false
        banner.destroy()
        assertFalse((banner.view as DTBAdView).destroyed)
        network.bannerDestroy = true
        banner.destroy()
        assertTrue((banner.view as DTBAdView).destroyed)
    }

    @Test
    fun rewardedEarnsTheRewardAndInterstitialDoesNot() {
        init("app_id" to "app-1")
        // Both slots run the same load, show and destroy steps, and their events pile up in the
        // one list.
        for ((slot, type) in listOf("rewarded-1" to AdType.REWARDED, "inter-2" to AdType.INTERSTITIAL)) {
            bid(BidSlot(slot, type))
            val ad = network.fullscreenAdapter(WeakReference(activity), slot)!!
            ad.loadListener = listener
            ad.showListener = listener
            ad.rewardListener = listener
            ad.onLoad()
            idle()
            // isReady turns true after the idled load and false after onDestroy.
            assertTrue(ad.isReady)
            ad.onShowed(activity)
            idle()
            ad.onDestroy()
            assertFalse(ad.isReady)
        }
        val shown = listOf("loaded", "showed", "impression")
        // The rewarded slot gives loaded, showed, impression, reward, dismissed. The interstitial
        // gives the same sequence without reward.
        assertEquals(shown + "reward" + "dismissed" + shown + "dismissed", events)
    }

    @Test
    fun fullscreenWithoutActivityFailsToLoad() {
        init("app_id" to "app-1")
        bid(BidSlot("rewarded-2", AdType.REWARDED))
        // The adapter is still built because a response was cached. The missing activity only
        // surfaces at onLoad.
        val ad = network.fullscreenAdapter(WeakReference(null), "rewarded-2")!!
        ad.loadListener = listener
        ad.onLoad()
        // No idle comes before this assert, so the failure is reported during onLoad itself. It
        // uses errorMessage, where initialize used reason.
        assertEquals(listOf("failed ${RequestFailed(errorMessage = "MISSING_ACTIVITY")}"), events)
    }
}
