/*
 * Keeps one native ad per placement loaded and shown, and sends every outcome to a
 * NativeEventNotifier tagged with the placement id. load() makes this wrapper the listener of the
 * current Native instance and starts a load. show() may come before or after that load ends,
 * because its arguments are stored and replayed in onLoaded. Retryable load and show failures go
 * through the RetryLoader, which destroys the Native instance, creates a new one and loads again.
 * A successful show cancels the pending retry and resets its delay.
 */
package com.weldedor.android.xmediator.core.nativeads

import android.view.ViewGroup

import com.drabenex.xmediator.core.api.Native
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.native_.NativeRenderConfiguration
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.weldedor.android.xmediator.core.debuggingsuite.healthcheck.domain.event.SdkInterface
import com.weldedor.android.xmediator.core.internal.RetryLoader
import com.weldedor.android.xmediator.core.internal.PendingShow

internal class NativeWrapper(
    private val notifier: NativeEventNotifier,
    private val placementId: String,
    private val retryLoader: RetryLoader,
) : Native.Listener {
    /**
     * Replaced on every retry by recreateAndLoad, so other members read this field each time
     * instead of keeping the instance.
     */
    private var nativeAd: Native = Native.createFrom(placementId, true, SdkInterface.Simplified)

    /**
     * True while a show is wanted but not yet done; onLoaded presents the ad only while it is
     * true.
     */
    private var pendingShow = false

    /**
     * Holds the latest show arguments so onLoaded can replay them; nothing clears it after a show.
     */
    private var pendingRequest: PendingShow? = null

    /**
     * Set only for PlacementDisabled and AppDisabled, which are not retried; a successful load
     * clears it.
     */
    private var lastLoadError: LoadError? = null

    private var container: ViewGroup? = null

    var loadResult: LoadResult? = null
        private set

    /**
     * Reads the current instance, so after a recreate it reports the new ad's state.
     */
    val isReady: Boolean
        get() = nativeAd.isReady

    /**
     * A ready ad is shown at once, with forced refresh taken from the toggle. A recorded
     * non-retryable load error reports NotRequested at once. Otherwise the request waits for
     * onLoaded.
     */
    fun show(container: ViewGroup, configuration: NativeRenderConfiguration, adSpace: String? = null) {
        pendingShow = true
        pendingRequest = PendingShow(configuration, adSpace)
        this.container = container
        val forceRefresh = XMediatorToggles.isNativeAdsForceRefreshOnPresentEnabled

        if (isReady) {
            pendingShow = false
            nativeAd.show(container, configuration, adSpace, forceRefresh)
        } else if (lastLoadError != null) {
            notifier.onFailedToShow(placementId, ShowError.NotRequested)
        }
    }

    /**
     * Each new instance needs the listener set again, which is why recreateAndLoad goes through
     * here.
     */
    fun load() {
        nativeAd.setListener(this)
        nativeAd.performLoad()
    }

    override fun onLoaded(loadResult: LoadResult) {
        this.loadResult = loadResult
        lastLoadError = null
        notifier.onLoaded(placementId, loadResult)
        val localContainer = this.container
        val request = pendingRequest
        // Nothing is replayed unless show() has been called and both its container and request are
        // stored.
        if (!pendingShow || request == null || localContainer == null) return
        val configuration = request.configuration
        val adSpace = request.adSpace
        // A replayed show never forces a refresh, while a direct show follows the toggle.
        val forceRefresh = false
        if (isReady) {
            pendingShow = false
            nativeAd.show(localContainer, configuration, adSpace, forceRefresh)
        } else if (lastLoadError != null) {
            notifier.onFailedToShow(placementId, ShowError.NotRequested)
        }
    }

    override fun onFailedToLoad(
        loadError: LoadError,
        loadResult: LoadResult?,
    ) {
        // Failures that may clear up are retried. A disabled placement or app is only recorded, so
        // later show() calls fail with NotRequested.
        when (loadError) {
            LoadError.AlreadyUsed,
            LoadError.NoFill,
            is LoadError.RequestFailed,
            -> {
                // A later successful load will present the ad, but only if show() has stored a
                // request.
                pendingShow = true
                scheduleReload()
            }

            LoadError.PlacementDisabled,
            LoadError.AppDisabled,
            -> {
                this.loadResult = null
                lastLoadError = loadError
            }
        }
    }

    override fun onImpression(impressionData: ImpressionData) {
        notifier.onImpression(placementId, impressionData)
    }

    override fun onClicked() {
        notifier.onClicked(placementId)
    }

    override fun onShowed() {
        // The retry cycle ends here: the job is cancelled and the delay set to 0, so the next
        // failure starts again from no delay.
        retryLoader.retryJob.cancel()
        retryLoader.currentDelay = 0L
        notifier.onShowed(placementId)
    }

    override fun onDismissed() {
        // Ignored
    }

    override fun onFailedToShow(showError: ShowError) {
        when (showError) {
            is ShowError.Capped,
            ShowError.AlreadyUsed,
            ShowError.Loading,
            ShowError.NoLongerAvailable,
            ShowError.NotRequested,
            -> {
                pendingShow = true
                scheduleReload()
            }

            is ShowError.ShowFailed -> {
                // Only this adapter code is passed to the notifier as a show failure; every other
                // ShowFailed is retried like the cases above.
                if (showError.adapterCode == 100600) {
                    notifier.onFailedToShow(placementId, showError)
                } else {
                    pendingShow = true
                    scheduleReload()
                }
            }
        }
    }

    private fun scheduleReload() {
        // Every reschedule passes force = true; the block runs later through the RetryLoader.
        retryLoader.schedule(force = true) {
            recreateAndLoad()
        }
    }

    private fun recreateAndLoad() {
        // The old instance is destroyed before it is replaced, and load() then attaches this
        // wrapper to the new one.
        nativeAd.destroy()
        nativeAd = Native.createFrom(placementId, true, SdkInterface.Simplified)
        load()
    }
}
