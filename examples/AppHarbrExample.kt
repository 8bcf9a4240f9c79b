// Plays the XMediator host's part for the AppHarbr plug-in: initialize it, monitor one allowed
// banner and one blocked interstitial, then one mistake (params without api_key).
// Run with: mvn -q test -Pexamples
import android.app.Application
import android.view.View
import com.appharbr.sdk.engine.AHLoadListener
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitorListener
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityMediation
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityServiceConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.weldedor.xmediator.tools.appharbr.AppHarbrAdQuality
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The Robolectric runner supplies the Application and a main looper, so the AppHarbr and XMediator
 * classes can be built without a device.
 */
@RunWith(RobolectricTestRunner::class)
class AppHarbrExample {
    /**
     * One listener serves both monitors and prints each blocked report with the ad type, the
     * mediation and the reload flag that the monitor passed along.
     */
    private val reports = object : AdQualityAdMonitorListener {
        override fun onAdBlocked(adInfo: AdQualityAdInfo, reload: Boolean) =
            println("  blocked ${adInfo.adType} from ${adInfo.mediation}, reload: $reload")
    }

    @Test
    fun run() {
        val app: Application = RuntimeEnvironment.getApplication()
        val service = AppHarbrAdQuality()
        // AppHarbrInitParams reads check_reload as true only for the string "true" in any case, so
        // the monitors created after this initialize carry reload true.
        val params = mapOf<String, Any>("api_key" to "demo-key", "check_reload" to "true")
        // runBlocking is needed because initialize suspends until the SDK's init callback answers.
        println("AppHarbr initialize: " + runBlocking { service.initialize(app, AdQualityServiceConfiguration(params)) })

        val bannerView = View(app).apply { contentDescription = "Summer sale banner" }
        // The banner is an APPLOVIN ad whose ad object is a real View, so the monitor has
        // something to check before start.
        val banner = service.monitor(AdQualityAdInfo(AdType.BANNER, AdQualityMediation.APPLOVIN, bannerView))
        banner.start(reports, "host banner listener")
        println("AppHarbr banner can show: ${banner.canShow()}")

        // No ad object is passed here. The cast on the next line only holds if start returns
        // AppHarbr's listener; if start returned the host's listener unchanged, the cast of that
        // String would throw.
        val interstitial = service.monitor(AdQualityAdInfo(AdType.INTERSTITIAL, AdQualityMediation.ADMOB, null))
        val listener = interstitial.start(reports, "host interstitial listener") as AHLoadListener
        // Calls onAdLoaded directly, as the ad network would, with a string as the loaded ad.
        listener.onAdLoaded("Interstitial with a malware redirect")
        println("AppHarbr interstitial can show: ${interstitial.canShow()}")

        // Without api_key, AppHarbrInitParams.createFrom returns RequestFailed with reason
        // invalid_params instead of a success.
        val missingKey = AdQualityServiceConfiguration(mapOf("check_reload" to "true"))
        println("AppHarbr initialize without api_key: " + runBlocking { service.initialize(app, missingKey) })
    }
}
