/*
 * Stand-in for the CloudX SDK's native adapter contract (not served by any registry): the host
 * creates an adapter, calls load once and destroy when done, and hears back on the listener.
 */
package io.cloudx.sdk.adapter

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd

class CloudXAdapterLoadParams

interface CloudXNativeAdAdapterListener {
    fun onNativeAdLoaded(ad: CloudXNativeAd)
    fun onAdError(error: CloudXError)
    fun onAdImpression()
    fun onAdClicked()
}

abstract class CloudXNativeAdAdapter {
    abstract fun load(params: CloudXAdapterLoadParams)
    abstract fun destroy()
}
