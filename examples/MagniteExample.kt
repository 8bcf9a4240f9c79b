// Plays the CloudX host's part for the Magnite native adapter: initialize Magnite, load a native ad
// from a bid, show it (impression and click), destroy it, then one mistake (no placement id).
// Run with: mvn -q test -Pexamples
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
import io.cloudx.adapter.magnite.Initializer
import io.cloudx.adapter.magnite.MagniteNativeAdapter
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MagniteExample {
    /**
     * Holds the ad handed to onNativeAdLoaded. The later !! uses depend on that load having
     * finished during the idle.
     */
    private var native: CloudXNativeAd? = null
    private val host = object : CloudXNativeAdAdapterListener {
        override fun onNativeAdLoaded(ad: CloudXNativeAd) {
            native = ad
            println("  loaded: ${ad.title} / ${ad.body} / ${ad.callToAction} / rating ${ad.starRating}")
        }
        override fun onAdError(error: CloudXError) = println("  error: ${error.code} ${error.message}")
        override fun onAdImpression() = println("  impression")
        override fun onAdClicked() = println("  clicked")
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Magnite is initialized before the adapter is built, since the load checks the SDK's
        // initialized state.
        Initializer.initialize(activity, "demo-app")
        // The bid markup is a JSON object with the creative's text fields, rating and image url,
        // and the adapter builds the native ad from it.
        val adm = """{"title":"Trail shoes","description":"Light and fast","callToAction":"Shop",""" +
            """"rating":4.5,"imageUrl":"https://cdn.example/shoe.png"}"""
        // placement_id is the key getMagnitePlacementId reads. The last load leaves it out.
        val extras = Bundle().apply { putString("placement_id", "native-1") }
        val adapter = MagniteNativeAdapter(activity, adm, extras, host, CloudXLogger("MagniteExample"))
        println("Magnite load from a bid:")
        adapter.load(CloudXAdapterLoadParams())
        // Idling the main looper delivers the load result, which sets native and prints its
        // fields.
        shadowOf(Looper.getMainLooper()).idle()

        val cta = Button(activity)
        val container = FrameLayout(activity).apply { addView(cta) }
        activity.setContentView(container)
        // Registers the button inside the container for interaction. The idle after it runs any
        // main-thread work posted by registration before the click.
        native!!.prepareForInteraction(listOf(cta), container)
        shadowOf(Looper.getMainLooper()).idle()
        cta.performClick()
        // The ad is destroyed through the adapter, and isExpired is read afterwards to show the
        // ad's state.
        adapter.destroy()
        println("Magnite after destroy, expired: ${native!!.isExpired}")

        println("Magnite load without a placement id:")
        // An empty Bundle makes getMagnitePlacementId return null, so this load shows how the
        // adapter reports a missing placement id to the host.
        MagniteNativeAdapter(activity, adm, Bundle(), host, CloudXLogger("MagniteExample"))
            .load(CloudXAdapterLoadParams())
    }
}
