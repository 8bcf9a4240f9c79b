// Plays the XMediator host's part for the APS adapter: initialize, bid for a banner and a rewarded
// slot, load and show both, then one mistake (no app_id). Run with: mvn -q test -Pexamples
import android.app.Activity
import android.os.Looper
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.BidType
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.mediation.aps.XMediatorApsMediationNetwork
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class ApsExample {
    /**
     * A single object implements the load, show and reward listeners, so both adapters print
     * through one place.
     */
    private val host = object : LoadableListener, AdapterShowListener, RewardListener {
        override fun onLoaded() = println("  loaded")
        override fun onFailedToLoad(error: AdapterLoadError) = println("  failed to load: $error")
        override fun onShowed() = println("  showed")
        override fun onClicked() = println("  clicked")
        override fun onDismissed() = println("  dismissed")
        override fun onNetworkImpression() = println("  impression")
        override fun onEarnReward() = println("  reward earned")
    }

    @Test
    fun run() {
        // setup() takes the activity to the resumed state, so it can host the banner view and show
        // the rewarded ad.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val aps = XMediatorApsMediationNetwork
        // With only app_id, the target mediation falls back to X3M. Bids below therefore take the
        // direct path, which caches each response for the later adapter calls.
        println("APS initialize: " + aps.initialize(WeakReference(activity), mapOf("app_id" to "demo-app")))
        // The banner slot asks for an MRAID bid, and the rewarded slot has no bid type. REWARDED
        // gets the video bidder, and BANNER gets the display one.
        for (slot in listOf(BidSlot("banner-slot", AdType.BANNER, BidType.MRAID), BidSlot("rewarded-slot", AdType.REWARDED))) {
            // A BannerSize is always passed because bidderAdapter returns null for a banner
            // without one. The !! also relies on every slot type here being one APS bids on.
            val bid = runBlocking { aps.bidderAdapter(slot, ConsentConfiguration(), BannerSize(320, 50))!!.getBids() }
            println("APS bid for ${slot.bidID}: $bid")
        }
        // bannerAdapter pulls the cached response for this slot id, and a second pull returns
        // null. So it must come after the bid and runs once per won bid.
        val banner = aps.bannerAdapter(activity, "banner-slot")!!
        banner.loadListener = host
        banner.showListener = host
        banner.load()
        // Idling the main looper delivers the posted load callback before the view is attached.
        shadowOf(Looper.getMainLooper()).idle()
        // Attaching the view reports the impression, and performClick reports the click, after
        // loaded.
        activity.setContentView(banner.view)
        banner.view!!.performClick()

        // fullscreenAdapter takes the rewarded slot's cached response in the same one-time way.
        val rewarded = aps.fullscreenAdapter(WeakReference(activity), "rewarded-slot")!!
        rewarded.loadListener = host
        rewarded.showListener = host
        rewarded.rewardListener = host
        // Each step is followed by an idle, so the posted callbacks print in order: loaded, then
        // showed, impression, reward earned and dismissed.
        rewarded.onLoad()
        shadowOf(Looper.getMainLooper()).idle()
        rewarded.onShowed(activity)
        shadowOf(Looper.getMainLooper()).idle()

        // Without app_id, initialize returns error(AdapterLoadError.Initialization) and sets
        // nothing up.
        println("APS initialize without app_id: " + aps.initialize(WeakReference(activity), mapOf("test" to "true")))
    }
}
