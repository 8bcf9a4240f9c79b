/*
 * Starts the Magnite SDK for this adapter; the host calls initialize once with its Magnite app id.
 * isInitialized asks the SDK, so loads before that report ADAPTER_NOT_INITIALIZED.
 */
package io.cloudx.adapter.magnite

import android.content.Context
import com.magnite.sdk.adsbase.MagniteSdk

object Initializer {
    fun initialize(context: Context, appId: String) = MagniteSdk.init(context.applicationContext, appId)

    fun isInitialized(): Boolean = MagniteSdk.isInitialized()
}
