/*
 * Adapts a Magnite native ad request to the CloudX native adapter contract. load checks server
 * extras and SDK state, creates one MagniteNativeAd, and starts a bidding load when adm is
 * non-empty or a waterfall load otherwise. The load listener requires a title and, unless the
 * extras mark a native banner, an image bitmap. It then wraps the details in a
 * MagniteCloudXNativeAd and hands that to the listener. Two atomic flags allow at most one Magnite
 * request and at most one reported outcome, and stateLock orders delivery against destroy so
 * nothing reaches the listener after destroy.
 */
package io.cloudx.adapter.magnite

import android.content.Context
import android.os.Bundle
import com.magnite.sdk.ads.nativead.MagniteNativeAd
import com.magnite.sdk.ads.nativead.NativeAdPreferences
import com.magnite.sdk.ads.nativead.NativeAdPreferences.NativeAdBitmapSize
import com.magnite.sdk.adsbase.Ad
import com.magnite.sdk.adsbase.adlisteners.AdEventListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean

class MagniteNativeAdapter(
    private val context: Context,
    private val adm: String,
    private val serverExtras: Bundle,
    listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    private val dispatchOnMain: (() -> Unit) -> Unit = MagniteNativeMainThread::run
) : CloudXNativeAdAdapter() {

    private companion object {
        @Deprecated(
            message = "This extra is configured by Mediation",
        )
        /**
         * Read in onReceiveAd; when true, the image bitmap requirement is skipped.
         */
        const val KEY_IS_NATIVE_BANNER = "is_native_banner"
    }

    /**
     * Guards destroyed, nativeAd, deliveredNativeAd and listener so delivery and destroy see a
     * consistent state.
     */
    private val stateLock = Any()
    /**
     * Set only once the placement and initialization checks pass, so a load that failed those
     * checks can be retried, while a second load after that point is ignored.
     */
    private val loadStarted = AtomicBoolean(false)
    /**
     * Flipped by the first outcome (delivery, error or destroy); every later outcome is dropped.
     * Cleared once when the Magnite request starts, so a retried load can still report.
     */
    private val loadCompleted = AtomicBoolean(false)

    @Volatile
    private var destroyed = false

    /**
     * Compared by identity against requestedAd in callbacks to discard responses for a request
     * that is no longer current.
     */
    @Volatile
    private var nativeAd: MagniteNativeAd? = null

    /**
     * Kept so destroy can stop tracking on the ad already handed out.
     */
    @Volatile
    private var deliveredNativeAd: MagniteCloudXNativeAd? = null

    @Volatile
    private var listener: CloudXNativeAdAdapterListener? = listener

    private fun completeWithError(error: CloudXError) {
        // The flag is claimed before locking, so only the first completion reports; if destroy has
        // run, the error is swallowed.
        if (!loadCompleted.compareAndSet(false, true)) return
        synchronized(stateLock) {
            if (!destroyed) {
                listener?.onAdError(error)
            }
        }
    }

    private fun completeWithError(code: CloudXErrorCode, message: String) {
        completeWithError(code.toCloudXError(message))
    }

    private fun createLoadListener(placementId: String, requestedAd: MagniteNativeAd) =
        object : AdEventListener {
            override fun onFailedToReceiveAd(ad: Ad?) {
                if (destroyed || nativeAd !== requestedAd) return
                logger.e("Magnite native ad failed to load for placement: $placementId")
                completeWithError(ad.resolveAdError())
            }

            override fun onReceiveAd(ad: Ad) {
                if (destroyed || nativeAd !== requestedAd) {
                    logger.w("Ignoring stale Magnite native onReceiveAd callback")
                    return
                }

                // Only the first entry is used, matching adsNumber = 1 in the preferences.
                val nativeAdDetails = requestedAd.nativeAds?.firstOrNull()
                if (nativeAdDetails == null) {
                    logger.e("Magnite native ad returned no native ad details for placement: $placementId")
                    completeWithError(
                        CloudXErrorCode.ADAPTER_NO_FILL,
                        "[Magnite] Native ad loaded but returned no native ad details"
                    )
                    return
                }

                val title = nativeAdDetails.title
                if (title.isNullOrBlank()) {
                    logger.e("Magnite native ad is missing its required title for placement: $placementId")
                    completeWithError(
                        CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS,
                        "[Magnite] Native ad missing required title"
                    )
                    return
                }

                val isBanner = serverExtras.getBoolean(KEY_IS_NATIVE_BANNER, false)
                if (!isBanner && nativeAdDetails.imageBitmap == null) {
                    logger.e("Magnite native ad has no renderable image for placement: $placementId")
                    completeWithError(
                        CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS,
                        "[Magnite] Native ad has no renderable image (imageBitmap is null)"
                    )
                    return
                }

                // isCurrentAd lets the wrapper check later, after load has returned, whether
                // this request is still current and not destroyed.
                val cloudXNativeAd = MagniteCloudXNativeAd(
                    context = context,
                    details = nativeAdDetails,
                    logger = logger,
                    isCurrentAd = { !destroyed && nativeAd === requestedAd },
                    getListener = { listener },
                    dispatchOnMain = dispatchOnMain
                )
                // If another outcome already claimed completion, the freshly built wrapper has its
                // tracking stopped instead of being delivered.
                if (!loadCompleted.compareAndSet(false, true)) {
                    cloudXNativeAd.stopTracking()
                    return
                }
                synchronized(stateLock) {
                    // Rechecked under the lock because destroy can run between claiming the flag
                    // and reaching this point.
                    if (destroyed || nativeAd !== requestedAd) {
                        cloudXNativeAd.stopTracking()
                        return
                    }
                    logger.d("Magnite native ad loaded for placement: $placementId")
                    deliveredNativeAd = cloudXNativeAd
                    listener?.onNativeAdLoaded(cloudXNativeAd)
                }
            }
        }

    override fun load(params: CloudXAdapterLoadParams) {
        if (destroyed) return

        val magnitePlacementId = getMagnitePlacementId(serverExtras)
        // For example, a missing placement reports ADAPTER_INVALID_SERVER_EXTRAS and leaves
        // loadStarted false.
        if (magnitePlacementId.isNullOrEmpty()) {
            logger.e("Magnite placement ID is null or empty")
            completeWithError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, "Magnite placement ID is null or empty")
            return
        }

        if (!Initializer.isInitialized()) {
            logger.e("Magnite SDK not initialized")
            completeWithError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED, "Magnite SDK not initialized")
            return
        }

        if (!loadStarted.compareAndSet(false, true)) {
            logger.w("Ignoring duplicate Magnite native load for placement: $magnitePlacementId")
            return
        }

        logger.d("Loading native ad for Magnite placement: $magnitePlacementId")

        val newNativeAd = MagniteNativeAd(context)
        // Assigned under the lock so a concurrent destroy either prevents the assignment or clears
        // it afterwards. The error of an earlier load that failed the checks above no longer
        // counts as this request's outcome.
        synchronized(stateLock) {
            if (destroyed) return
            nativeAd = newNativeAd
            loadCompleted.set(false)
        }

        val adPreferences = NativeAdPreferences().apply {
            setPlacementId(magnitePlacementId)
            adsNumber = 1
            autoBitmapDownload = true
            // Image sizes are passed as enum ordinals.
            primaryImageSize = NativeAdBitmapSize.SIZE340X340.ordinal
            secondaryImageSize = NativeAdBitmapSize.SIZE150X150.ordinal
        }

        val loadListener = createLoadListener(magnitePlacementId, newNativeAd)
        // Because synchronized is inline, the return inside exits load without reporting anything,
        // since destroy has already silenced the listener; otherwise loadAd's result becomes
        // loadRequestAccepted.
        val loadRequestAccepted = synchronized(stateLock) {
            if (destroyed || nativeAd !== newNativeAd) return

            if (adm.isNotEmpty()) {
                logger.d("Loading bidding native ad with ADM for Magnite placement: $magnitePlacementId")
                newNativeAd.loadAd(adPreferences, loadListener, adm)
            } else {
                logger.d("Loading waterfall native ad for Magnite placement: $magnitePlacementId")
                newNativeAd.loadAd(adPreferences, loadListener, null)
            }
        }

        if (!loadRequestAccepted) {
            logger.e("Magnite native loadAd request was rejected")
            synchronized(stateLock) {
                // Cleared only while no outcome has been reported and this request is still
                // current, so late callbacks for the rejected request fail the identity check.
                if (!loadCompleted.get() && nativeAd === newNativeAd) {
                    nativeAd = null
                }
            }
            completeWithError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR, "[Magnite] Magnite native loadAd request was rejected")
        }
    }

    /**
     * A second call returns at the destroyed check. Setting loadCompleted blocks pending
     * completions, and nulling nativeAd makes in-flight callbacks stale.
     */
    override fun destroy() {
        logger.d("Destroying native ad for Magnite placement: ${getMagnitePlacementId(serverExtras)}")
        val deliveredAdToDestroy = synchronized(stateLock) {
            if (destroyed) return
            destroyed = true
            loadCompleted.set(true)
            nativeAd = null
            listener = null
            deliveredNativeAd.also { deliveredNativeAd = null }
        }
        // Called outside the lock, on the ad captured while holding it.
        deliveredAdToDestroy?.stopTracking()
    }
}
