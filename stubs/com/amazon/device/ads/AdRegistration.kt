/*
 * Stand-in for the Amazon APS SDK's AdRegistration (not served by any registry): registering a
 * non-blank app id initializes the SDK; the other settings are kept for the requests to read.
 */
package com.amazon.device.ads

import android.content.Context

enum class MRAIDPolicy { AUTO_DETECT, CUSTOM }

enum class DTBAdNetwork { MAX, IRON_SOURCE }

class DTBAdNetworkInfo(val network: DTBAdNetwork)

object AdRegistration {
    var appId: String? = null
        private set
    var testing = false
        private set
    var policy: MRAIDPolicy? = null
        private set
    var networkInfo: DTBAdNetworkInfo? = null
        private set
    var mraidVersions: List<String> = emptyList()
        private set

    fun getInstance(appId: String, context: Context): AdRegistration {
        this.appId = appId
        return this
    }

    fun isInitialized(): Boolean = !appId.isNullOrBlank()

    fun enableLogging(enabled: Boolean) = Unit

    fun enableTesting(enabled: Boolean) {
        testing = enabled
    }

    fun setMRAIDPolicy(policy: MRAIDPolicy) {
        this.policy = policy
    }

    fun setAdNetworkInfo(info: DTBAdNetworkInfo) {
        networkInfo = info
    }

    fun setMRAIDSupportedVersions(versions: Array<String>) {
        mraidVersions = versions.toList()
    }
}
