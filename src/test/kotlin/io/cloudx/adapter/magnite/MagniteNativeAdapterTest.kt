/*
 * Tests MagniteNativeAdapter under Robolectric. Each adapter gets an adm string holding the JSON
 * ad, a Bundle with placement_id and is_native_banner, and a listener that appends every callback
 * to `events`, so assertions check the exact order. Loads finish on the main looper, so the load
 * helper idles it before any assertion. Initializer.initialize sets the app id that later loads
 * depend on, so each test calls it first; a blank id makes loads report ADAPTER_NOT_INITIALIZED.
 * An empty adm makes the adapter take an ad stocked in MagniteSdk for its placement.
 */
package io.cloudx.adapter.magnite

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
import com.magnite.sdk.adsbase.MagniteSdk
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MagniteNativeAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    /**
     * Holds the last delivered ad; a failed load leaves it unchanged.
     */
    private var loaded: CloudXNativeAd? = null
    private val listener = object : CloudXNativeAdAdapterListener {
        override fun onNativeAdLoaded(ad: CloudXNativeAd) { loaded = ad; events += "loaded ${ad.title}" }
        override fun onAdError(error: CloudXError) { events += error.code.name }
        override fun onAdImpression() { events += "impression" }
        override fun onAdClicked() { events += "clicked" }
    }
    /**
     * JUnit builds a new test instance per test, so the put that changes the title to "Hat"
     * affects only that one test.
     */
    private val ad = JSONObject()
        .put("title", "Shoes").put("description", "Run fast").put("callToAction", "Buy")
        .put("rating", 4.5).put("imageUrl", "https://img/1.png").put("iconUrl", "https://img/icon.png")

    /**
     * A null placement leaves placement_id out of the Bundle entirely, which is the case reported
     * as ADAPTER_INVALID_SERVER_EXTRAS.
     */
    private fun adapter(adm: String = ad.toString(), placement: String? = "pl-1", banner: Boolean = false) =
        MagniteNativeAdapter(activity, adm, Bundle().apply {
            placement?.let { putString("placement_id", it) }
            putBoolean("is_native_banner", banner)
        }, listener, CloudXLogger("MagniteTest"))

    /**
     * Idling the main looper runs the posted load callbacks before returning; the adapter is
     * returned for later loads or destroy.
     */
    private fun load(adapter: MagniteNativeAdapter) = adapter.also {
        it.load(CloudXAdapterLoadParams())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loadsFromBidAndFromWaterfall() {
        Initializer.initialize(activity, "app-1")
        load(adapter())
        val native = loaded!!
        // The JSON fields description, callToAction and rating appear as body, callToAction and
        // starRating.
        assertEquals(listOf("Run fast", "Buy", 4.5), listOf(native.body, native.callToAction, native.starRating))
        assertNotNull(native.mainImage?.drawable)
        assertNotNull(native.icon?.drawable)
        assertNotNull(native.mediaView)

        // One ad is stocked for pl-2: the first empty-adm load takes it ("loaded Hat"), and the
        // second finds none and reports ADAPTER_NO_FILL.
        MagniteSdk.stock("pl-2", ad.put("title", "Hat").toString())
        load(adapter(adm = "", placement = "pl-2"))
        load(adapter(adm = "", placement = "pl-2"))
        assertEquals(listOf("loaded Shoes", "loaded Hat", "ADAPTER_NO_FILL"), events)
    }

    @Test
    fun loadFailuresReachTheListenerWithTheirCodes() {
        Initializer.initialize(activity, "app-1")
        load(adapter(placement = null))
        load(adapter(adm = "not json"))
        // A blank title and an empty imageUrl both count as missing native assets.
        load(adapter(adm = JSONObject(ad.toString()).put("title", " ").toString()))
        load(adapter(adm = JSONObject(ad.toString()).put("imageUrl", "").toString()))
        // With is_native_banner set, the ad without an image still loads, as "loaded Shoes" in the
        // expected list shows.
        load(adapter(adm = JSONObject(ad.toString()).put("imageUrl", "").toString(), banner = true))
        Initializer.initialize(activity, " ")
        load(adapter())
        assertEquals(
            listOf(
                "ADAPTER_INVALID_SERVER_EXTRAS", "ADAPTER_INTERNAL_ERROR", "ADAPTER_MISSING_NATIVE_AD_ASSETS",
                "ADAPTER_MISSING_NATIVE_AD_ASSETS", "loaded Shoes", "ADAPTER_NOT_INITIALIZED",
            ),
            events,
        )
        // loaded is still the native-banner ad, because the final load failed, so its main image
        // has no drawable.
        assertNull(loaded!!.mainImage?.drawable)
    }

    @Test
    fun secondLoadAndLoadAfterDestroyAreIgnoredButALoadBeforeInitIsRetried() {
        Initializer.initialize(activity, "app-1")
        val adapter = adapter()
        // The second load before idling is ignored, so only one "loaded Shoes" follows.
        adapter.load(CloudXAdapterLoadParams())
        load(adapter)
        assertEquals(listOf("loaded Shoes"), events)

        val destroyedEarly = adapter()
        destroyedEarly.load(CloudXAdapterLoadParams())
        // Destroying before the looper runs drops the pending load, and the later load is ignored
        // too, so events stay unchanged.
        destroyedEarly.destroy()
        load(destroyedEarly)
        assertEquals(listOf("loaded Shoes"), events)

        Initializer.initialize(activity, " ")
        // A load refused for a blank app id can be repeated on the same adapter after a good
        // initialize, unlike the ignored second load above.
        val retried = load(adapter())
        Initializer.initialize(activity, "app-1")
        load(retried)
        assertEquals(listOf("loaded Shoes", "ADAPTER_NOT_INITIALIZED", "loaded Shoes"), events)
    }

    @Test
    fun showReportsImpressionAndClickUntilDestroyed() {
        Initializer.initialize(activity, "app-1")
        val adapter = load(adapter())
        val native = loaded!!
        val button = Button(activity)
        val container = FrameLayout(activity).apply { addView(button) }
        activity.setContentView(container)

        // prepareForInteraction returns true on a live ad; idling then delivers the impression,
        // and the click is reported.
        assertTrue(native.prepareForInteraction(listOf(button), container))
        shadowOf(Looper.getMainLooper()).idle()
        button.performClick()
        assertFalse(native.isExpired)

        // After destroy, the ad is expired, clicks are no longer reported, and
        // prepareForInteraction returns false.
        adapter.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        button.performClick()
        assertTrue(native.isExpired)
        assertFalse(native.prepareForInteraction(listOf(button), container))
        assertEquals(listOf("loaded Shoes", "impression", "clicked"), events)
    }

    @Test
    fun optionsViewOpensOnlyHttpPrivacyUrls() {
        Initializer.initialize(activity, "app-1")
        MagniteSdk.privacyUrl = "https://magnite.example/privacy"
        load(adapter())
        loaded!!.optionsView!!.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://magnite.example/privacy", opened.dataString)

        // An ftp URL, a javascript URL and an https URL with no host each give no options view;
        // loaded is reset so that the loaded!! check proves each new ad still loads.
        for (url in listOf("ftp://magnite.example/privacy", "javascript:alert(1)", "https://")) {
            MagniteSdk.privacyUrl = url
            loaded = null
            load(adapter())
            assertNull(url, loaded!!.optionsView)
        }
    }
}
