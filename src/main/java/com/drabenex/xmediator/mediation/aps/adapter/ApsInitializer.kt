/*
 * Sets up the Amazon APS SDK for the adapter and records which mediation setup it was configured
 * for. initialize takes a weak reference to an activity. If that activity is still alive, it
 * stores the application context, registers the app id, applies the logging and testing flags, and
 * then calls setupMediation, which also saves targetMediation for other code to read. If the
 * activity has already been collected, it returns a RequestFailed error with the MISSING_ACTIVITY
 * reason and changes no state. isInitialized asks the SDK directly and keeps no flag of its own.
 */
package com.drabenex.xmediator.mediation.aps.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.MRAIDPolicy
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.aps.entities.ApsInitParams
import com.drabenex.xmediator.mediation.aps.entities.TargetMediation
import com.drabenex.xmediator.mediation.aps.utils.aps
import java.lang.ref.WeakReference

private const val ApsInitializerMissingActivityError = "MISSING_ACTIVITY"

/**
 * The object holds a Context in a static field, so the lint warning is suppressed; only the
 * application context is kept, never the activity.
 */
@SuppressLint("StaticFieldLeak")
internal object ApsInitializer {

    /**
     * Stays null until initialize succeeds with a live activity.
     */
    internal var applicationContext: Context? = null
        private set

    /**
     * Reads X3M until initialize calls setupMediation.
     */
    internal var targetMediation: TargetMediation = TargetMediation.X3M
        private set

    private fun missingActivityError() =
        error(AdapterLoadError.RequestFailed(reason = ApsInitializerMissingActivityError))

    private fun setupMediation(targetMediation: TargetMediation) {
        this.targetMediation = targetMediation
        // X3M only sets MRAID auto-detection. MAX sets the MAX network info, MRAID versions 1.0 to
        // 3.0 and a custom MRAID policy. LEVELPLAY only sets its network info. Any other value is
        // recorded and nothing else changes.
        when (targetMediation) {
            TargetMediation.X3M -> AdRegistration.setMRAIDPolicy(MRAIDPolicy.AUTO_DETECT)
            TargetMediation.MAX -> {
                AdRegistration.setAdNetworkInfo(DTBAdNetworkInfo(DTBAdNetwork.MAX))
                AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
            }

            TargetMediation.LEVELPLAY -> {
                AdRegistration.setAdNetworkInfo(DTBAdNetworkInfo(DTBAdNetwork.IRON_SOURCE))
            }

            else -> {
                // Do nothing
            }
        }
    }


    fun initialize(activity: WeakReference<Activity>, initParams: ApsInitParams): Either<AdapterLoadError, Unit> {
        XMediatorLogger.debug(Category.aps) { "Starting APS initialization" }
        // If the weak reference was cleared, none of the SDK calls run and the error below is
        // returned.
        activity.get()?.let { liveActivity ->
            applicationContext = liveActivity.applicationContext
            // Called for its side effect of registering the app id with this activity; the
            // returned instance is not used.
            AdRegistration.getInstance(initParams.appId, liveActivity)
            AdRegistration.enableLogging(initParams.verbose)
            AdRegistration.enableTesting(initParams.test)

            setupMediation(initParams.targetMediation)

            return success(Unit)
        }
        return missingActivityError()
    }

    /**
     * Checked against the SDK on every read, so it can be true even when initialize was not called
     * here.
     */
    val isInitialized: Boolean get() = AdRegistration.isInitialized()

}
