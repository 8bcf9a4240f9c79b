/*
 * Stand-in for the Magnite SDK's base ad, its load listener and its start-up (not served by any
 * registry). MagniteSdk is uninitialized until init with a non-blank app id; its inventory holds the ad markups served to
 * waterfall loads, per placement id, each once; privacyUrl is what native ads link to.
 */
package com.magnite.sdk.adsbase

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

open class Ad {
    var errorMessage: String? = null
        protected set
}

object MagniteSdk {
    const val NO_FILL = "No fill"

    @Volatile
    var appId: String? = null
        private set
    @Volatile
    var privacyUrl: String? = null
    private val inventory = ConcurrentHashMap<String, ConcurrentLinkedQueue<String>>()

    fun init(context: Context, appId: String) {
        this.appId = appId
    }

    fun isInitialized(): Boolean = !appId.isNullOrBlank()

    fun stock(placementId: String, adm: String) {
        inventory.getOrPut(placementId) { ConcurrentLinkedQueue() }.add(adm)
    }

    internal fun take(placementId: String): String? = inventory[placementId]?.poll()
}
