/*
 * Tests AppHarbrAdQuality, the ad-quality service built on AppHarbr, under Robolectric so that
 * initialize gets a real Application context. Each test first initializes through runBlocking. It
 * then asks monitor for a monitor matching an AdQualityAdInfo and drives start, canShow and
 * getAdToShow on it. Block reports pass through the shared listener into `blocked`, so tests
 * compare the whole call sequence. A monitor requested after a refused initialize is the empty
 * one, so init must succeed first.
 */
package com.weldedor.xmediator.tools.appharbr

import android.view.View
import com.appharbr.sdk.engine.AHLoadListener
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitorListener
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityMediation
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityServiceConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppHarbrAdQualityTest {
    private val service = AppHarbrAdQuality()
    /**
     * Records each onAdBlocked call as (adInfo, reload) in call order.
     */
    private val blocked = mutableListOf<Pair<AdQualityAdInfo, Boolean>>()
    private val listener = object : AdQualityAdMonitorListener {
        override fun onAdBlocked(adInfo: AdQualityAdInfo, reload: Boolean) { blocked += adInfo to reload }
    }
    /**
     * A bare object is enough: the tests only check that it comes back unchanged, by identity,
     * with assertSame.
     */
    private val mediationListener = Any()

    /**
     * Returns the Either that initialize gives, so tests can cast it; for example, init("api_key"
     * to "key") becomes the configuration map mapOf("api_key" to "key").
     */
    private fun init(vararg params: Pair<String, Any>) = runBlocking {
        service.initialize(RuntimeEnvironment.getApplication(), AdQualityServiceConfiguration(mapOf(*params)))
    }

    /**
     * Defaults to APPLOVIN, whose ads these tests see judged at registration; ADMOB and ADMANAGER
     * ads are judged only once onAdLoaded runs.
     */
    private fun info(type: AdType?, ad: Any?, mediation: AdQualityMediation = AdQualityMediation.APPLOVIN) =
        AdQualityAdInfo(type, mediation, ad, "unit-1")

    @Test
    fun initializeParsesParamsAndStartsTheSdk() {
        // A check_reload entry alone is not enough: without api_key the error reason is
        // "invalid_params".
        val missing = init("check_reload" to "true") as Either.Error
        assertEquals("invalid_params", (missing.error as AdapterLoadError.RequestFailed).reason)
        // A present but non-String api_key also fails, so the value's type is checked and not just
        // its presence.
        val notString = init("api_key" to 42)
        assertTrue(notString is Either.Error)

        // A blank key passes parsing, but AppHarbr refuses it, and its failure text becomes the
        // RequestFailed reason.
        val refused = init("api_key" to " ") as Either.Error
        assertEquals("Invalid api key", (refused.error as AdapterLoadError.RequestFailed).reason)
        assertTrue(service.monitor(info(AdType.BANNER, "ad")) is EmptyAdQualityAdMonitor)

        assertTrue(init("api_key" to "key") is Either.Success)
    }

    @Test
    fun monitorPicksOneMonitorPerFormatAfterInit() {
        init("api_key" to "key")
        assertTrue(service.monitor(info(AdType.BANNER, "ad")) is BannerAdMonitor)
        assertTrue(service.monitor(info(AdType.INTERSTITIAL, "ad")) is InterstitialAdMonitor)
        assertTrue(service.monitor(info(AdType.REWARDED, "ad")) is RewardedAdMonitor)
        assertTrue(service.monitor(info(AdType.NATIVE, "ad")) is NativeAdMonitor)
        // APP_OPEN and a null type both fall back to the empty monitor.
        assertTrue(service.monitor(info(AdType.APP_OPEN, "ad")) is EmptyAdQualityAdMonitor)
        assertTrue(service.monitor(info(null, "ad")) is EmptyAdQualityAdMonitor)
    }

    @Test
    fun bannerIsRegisteredAndItsBlockIsReportedWithoutReload() {
        // check_reload is on, yet this banner's block is reported with reload false (see the
        // assertion below).
        init("api_key" to "key", "check_reload" to "true")
        // AppHarbr judges a View by its content description, and "redirect" marks it BLOCKED, so
        // the block is reported during start.
        val view = View(RuntimeEnvironment.getApplication()).apply { contentDescription = "redirect to store" }
        val adInfo = info(AdType.BANNER, view)
        val monitor = service.monitor(adInfo)

        val returned = monitor.start(listener, mediationListener) as AHLoadListener
        assertSame(mediationListener, returned.mediationListener)
        assertEquals(listOf(adInfo to false), blocked)
        // The blocked banner still answers canShow true; the block shows only through the listener
        // call.
        assertTrue(monitor.canShow())
        // With a null ad, AppHarbr registers nothing, and start returns the mediation listener
        // itself.
        assertSame(mediationListener, service.monitor(info(AdType.BANNER, null)).start(listener, mediationListener))
    }

    @Test
    fun adMobInterstitialIsWrappedCheckedWhenLoadedAndUnwrapped() {
        // The upper-case "TRUE" still turns reload on, as the later reload true shows.
        init("api_key" to "key", "check_reload" to "TRUE")
        val adInfo = info(AdType.INTERSTITIAL, "placeholder", AdQualityMediation.ADMOB)
        val monitor = service.monitor(adInfo)

        val returned = monitor.start(listener, mediationListener) as AHLoadListener
        // The ADMOB ad is registered as a wrapper, so nothing is judged before the load.
        assertTrue(blocked.isEmpty())
        // Loading fills the wrapper with "malware creative"; it is blocked with reload true,
        // canShow turns false, and getAdToShow unwraps the loaded creative.
        returned.onAdLoaded("malware creative")

        assertEquals(listOf(adInfo to true), blocked)
        assertFalse(monitor.canShow())
        assertEquals("malware creative", monitor.getAdToShow<String>())
    }

    @Test
    fun rewardedAdsAreJudgedOnRegistrationOrWhenLoaded() {
        init("api_key" to "key")
        // An APPLOVIN rewarded ad is judged at start: "redirect creative" is blocked with reload
        // false, since check_reload is absent.
        val maxAd = info(AdType.REWARDED, "redirect creative")
        val maxMonitor = service.monitor(maxAd)
        maxMonitor.start(listener, mediationListener)
        assertEquals(listOf(maxAd to false), blocked)
        assertFalse(maxMonitor.canShow())
        assertEquals("redirect creative", maxMonitor.getAdToShow<String>())

        // Even with a null ad, the Ad Manager path registers a wrapper, so the cast to
        // AHLoadListener succeeds.
        val gamMonitor = service.monitor(info(AdType.REWARDED, null, AdQualityMediation.ADMANAGER))
        (gamMonitor.start(listener, mediationListener) as AHLoadListener).onAdLoaded("clean creative")
        assertTrue(gamMonitor.canShow())
        assertEquals("clean creative", gamMonitor.getAdToShow<String>())
        // The "clean creative" is verified, so the list keeps only the earlier block.
        assertEquals(1, blocked.size)
    }

    @Test
    fun nativeCanShowAsksAppHarbrAndAllowsAMissingAd() {
        init("api_key" to "key")
        // Native canShow asks AppHarbr at call time: content naming malware is refused, clean
        // content is allowed, and a null ad is allowed.
        assertFalse(service.monitor(info(AdType.NATIVE, "malware native")).canShow())
        assertTrue(service.monitor(info(AdType.NATIVE, "clean native")).canShow())
        assertTrue(service.monitor(info(AdType.NATIVE, null)).canShow())
    }
}
