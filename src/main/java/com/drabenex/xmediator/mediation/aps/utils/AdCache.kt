/*
 * Keeps at most one DTBAdResponse per slot id in a ConcurrentHashMap. put replaces any earlier
 * response for the same id, get reads without removing, and pull removes the response so it is
 * handed out once.
 */
package com.drabenex.xmediator.mediation.aps.utils

import com.amazon.device.ads.DTBAdResponse
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

internal class AdCache {

    private val dtbAdResponseMap: ConcurrentMap<String, DTBAdResponse> = ConcurrentHashMap()

    /**
     * Returns null for unknown slot ids and logs only when there is a hit.
     */
    operator fun get(slotId: String): DTBAdResponse? = dtbAdResponseMap[slotId].also {
        if (it != null) XMediatorLogger.info(Category.aps) { "AdCache returning cached ad result for $slotId" }
    }

    fun pull(slotId: String): DTBAdResponse? {
        XMediatorLogger.info(Category.aps) { "AdCache pulling ad result for $slotId" }
        // Returns null when nothing is cached for the id.
        return dtbAdResponseMap.remove(slotId)
    }

    fun put(slotId: String, ad: DTBAdResponse) {
        XMediatorLogger.info(Category.aps) { "AdCache storing ad result for $slotId" }
        dtbAdResponseMap[slotId] = ad
    }
}
