/*
 * Stand-in for the XMediator LevelPlay adapter's APS bridge (not served by any registry): it keeps
 * the last APS payload handed over for each format and slot id, for the LevelPlay side to take.
 */
package com.drabenex.xmediator.mediation.levelplay.aps

import org.json.JSONObject

object LevelPlayMediationAPS {
    val responses = java.util.concurrent.ConcurrentHashMap<String, JSONObject>()

    @JvmStatic
    fun setBannerResponse(slotId: String, response: JSONObject) {
        responses["banner:$slotId"] = response
    }

    @JvmStatic
    fun setInterstitialResponse(slotId: String, response: JSONObject) {
        responses["interstitial:$slotId"] = response
    }

    @JvmStatic
    fun setRewardedResponse(slotId: String, response: JSONObject) {
        responses["rewarded:$slotId"] = response
    }
}
