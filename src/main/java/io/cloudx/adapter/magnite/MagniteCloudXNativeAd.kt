/*
 * Wraps a Magnite native ad's details as a CloudXNativeAd, exposing its text, rating and images
 * and managing click and impression tracking. Once the ad is no longer current,
 * prepareForInteraction refuses registration, display callbacks are ignored and isExpired is true.
 * prepareForInteraction and stopTracking share registeredViews and trackingStopped under
 * interactionLock. stopTracking runs once, then unregisters the views and clears their click
 * listeners on the main thread. The privacy options view is built lazily, only on first access.
 */
package io.cloudx.adapter.magnite

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.magnite.sdk.ads.nativead.MagniteNativeAd
import com.magnite.sdk.ads.nativead.NativeAdDetails
import com.magnite.sdk.ads.nativead.NativeAdDisplayListener
import com.magnite.sdk.ads.nativead.NativeAdInterface
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener

/**
 * isCurrentAd and getListener are read on every check and callback rather than captured once, so a
 * replaced ad or a changed listener takes effect immediately.
 */
internal class MagniteCloudXNativeAd(
    context: Context,
    private val details: NativeAdDetails,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean,
    private val getListener: () -> CloudXNativeAdAdapterListener?,
    private val dispatchOnMain: (() -> Unit) -> Unit = MagniteNativeMainThread::run,
    private val openPrivacyUrl: (Context, Uri) -> Unit = ::openMagnitePrivacyUrl,
    private val privacyUriProvider: () -> Uri? = {
        MagniteNativeAd.getPrivacyURL().toUsableHttpUri()
    },
) : CloudXNativeAd {

    override val title: String? get() = details.title
    override val body: String? get() = details.description
    override val advertiser: String? = null
    override val callToAction: String? get() = details.callToAction
    // Kept only when finite and within 1 to 5; for example 4.5f becomes 4.5, while 0f or NaN give
    // null.
    override val starRating: Double? = details.rating
        .takeIf { rating ->
            rating.isFinite() && rating in 1.0f..5.0f
        }
        ?.toDouble()
    override val isExpired: Boolean get() = !isCurrentAd()
    // A loaded bitmap wins over the URL; a blank or missing URL leaves the icon null.
    override val icon: CloudXNativeAdImage? = details.secondaryImageBitmap?.let { bitmap ->
        CloudXNativeAdImage(BitmapDrawable(context.resources, bitmap), null)
    } ?: details.secondaryImageUrl
        ?.takeIf { it.isNotBlank() }
        ?.let { url -> CloudXNativeAdImage(null, Uri.parse(url)) }
    override val mainImage: CloudXNativeAdImage? = details.imageBitmap?.let { bitmap ->
        CloudXNativeAdImage(BitmapDrawable(context.resources, bitmap), null)
    } ?: details.imageUrl
        ?.takeIf { it.isNotBlank() }
        ?.let { url -> CloudXNativeAdImage(null, Uri.parse(url)) }

    override val mediaView: View? get() = imageView
    // The flag lets stopTracking skip building this view, and so avoid querying privacy data, when
    // nothing ever read it.
    override val optionsView: View? by lazy {
        optionsViewCreated = true
        createOptionsView(context)
    }
    override val isVideoContent: Boolean = false
    override val mediaContentAspectRatio: Float = 0f

    private val interactionLock = Any()
    // Guarded by interactionLock; these are the views whose click listeners get cleared on
    // re-registration or teardown.
    private var registeredViews: List<View> = emptyList()

    @Volatile
    private var optionsViewCreated = false

    @Volatile
    private var trackingStopped = false

    private val imageView: View? by lazy {
        val bitmap = details.imageBitmap
        if (bitmap == null) {
            null
        } else {
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageBitmap(bitmap)
            }
        }
    }

    override fun prepareForInteraction(
        clickableViews: List<View>,
        container: ViewGroup,
    ): Boolean {
        // An ad that was stopped or replaced can no longer be registered.
        if (trackingStopped || !isCurrentAd()) {
            logger.e("Magnite native: prepareForInteraction failed — native ad is no longer current")
            return false
        }

        // Checked again under the lock because stopTracking may have run between the first check
        // and acquiring the lock.
        synchronized(interactionLock) {
            if (trackingStopped || !isCurrentAd()) {
                return false
            }
            try {
                // Dropping the previous registration first means repeated calls don't leave stale
                // listeners or a double registration.
                clearRegisteredViews()
                details.unregisterView()
                // With no clickable views the container is remembered for clearing, although the
                // SDK still receives the original, empty list.
                registeredViews = if (clickableViews.isEmpty()) {
                    listOf(container)
                } else {
                    clickableViews.toList()
                }
                details.registerViewForInteraction(
                    container,
                    clickableViews,
                    createDisplayListener(),
                )
            } catch (error: Exception) {
                // Rolls back a partial registration so a failed call leaves nothing tracked.
                runCatching { details.unregisterView() }
                clearRegisteredViews()
                logger.e("Magnite native: registerViewForInteraction failed", error)
                return false
            }
            return true
        }
    }

    internal fun stopTracking() {
        // Marking stopped and taking the views in one locked step makes the method idempotent: a
        // second call returns here.
        val viewsToClear = synchronized(interactionLock) {
            if (trackingStopped) return
            trackingStopped = true
            registeredViews.also { registeredViews = emptyList() }
        }
        // The finally block clears click listeners even when unregisterView throws.
        dispatchOnMain {
            try {
                try {
                    details.unregisterView()
                } catch (error: Exception) {
                    logger.e("Magnite native: unregisterView failed", error)
                }
            } finally {
                viewsToClear.forEach { view ->
                    runCatching { view.setOnClickListener(null) }
                }
                // Reading optionsView before its first access would create it through the lazy
                // delegate, so the flag is checked first.
                if (optionsViewCreated) {
                    runCatching { optionsView?.setOnClickListener(null) }
                }
            }
        }
    }

    private fun clearRegisteredViews() {
        registeredViews.forEach { view ->
            runCatching { view.setOnClickListener(null) }
        }
        registeredViews = emptyList()
    }

    private fun createDisplayListener(): NativeAdDisplayListener {
        return object : NativeAdDisplayListener {
            override fun adDisplayed(ad: NativeAdInterface) {
                // Callbacks from a replaced ad are dropped so they don't count against the current
                // one.
                if (!isCurrentAd()) return
                logger.d("Magnite native ad displayed")
                getListener()?.onAdImpression()
            }

            override fun adHidden(ad: NativeAdInterface) {
                logger.d("Magnite native ad hidden")
            }

            override fun adClicked(ad: NativeAdInterface) {
                if (!isCurrentAd()) return
                logger.d("Magnite native ad clicked")
                getListener()?.onAdClicked()
            }

            override fun adNotDisplayed(ad: NativeAdInterface) {
                logger.w("Magnite native ad not displayed")
            }
        }
    }

    private fun createOptionsView(context: Context): View? {
        // Without a usable privacy URL no options view is shown.
        val privacyUri = runCatching { privacyUriProvider() }.getOrNull()
        if (privacyUri == null) {
            logger.w("Magnite native privacy URL is missing or invalid")
            return null
        }

        // Without the privacy icon no options view is shown.
        val privacyIcon = runCatching { MagniteNativeAd.getPrivacyIcon(context) }
            .getOrElse { error ->
                logger.e("Magnite native privacy icon is unavailable", error)
                return null
            }

        // Clicking opens the privacy URL; failures are logged instead of reaching the click
        // handler's caller.
        return ImageView(context).apply {
            setImageDrawable(privacyIcon)
            setOnClickListener {
                try {
                    openPrivacyUrl(context, privacyUri)
                } catch (error: Exception) {
                    logger.e("Magnite native privacy URL could not be opened", error)
                }
            }
        }
    }
}
