/*
 * Stand-in for the XMediator MAX adapter's APS bridge (not served by any registry): it keeps the
 * last APS response or error handed over for each slot id, for the MAX side to take.
 */
package com.drabenex.xmediator.mediation.applovin.max.aps

object MaxMediationAPS {
    val responses = java.util.concurrent.ConcurrentHashMap<String, Any>()
    val errors = java.util.concurrent.ConcurrentHashMap<String, Any>()

    @JvmStatic
    fun setAdResponse(slotId: String, response: Any?) {
        response?.let { responses[slotId] = it }
    }

    @JvmStatic
    fun setAdError(slotId: String, error: Any?) {
        error?.let { errors[slotId] = it }
    }
}
