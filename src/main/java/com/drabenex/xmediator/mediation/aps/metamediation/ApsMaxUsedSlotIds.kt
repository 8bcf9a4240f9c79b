/*
 * Remembers the slot ids handed to MAX, so that each one is requested once only.
 */
package com.drabenex.xmediator.mediation.aps.metamediation

import java.util.concurrent.ConcurrentHashMap

internal object ApsMaxUsedSlotIds {
    private val usedSlotIds = ConcurrentHashMap.newKeySet<String>()

    /**
     * True the first time a slot id is asked for, false ever after.
     */
    fun canUseSlotId(slotId: String): Boolean = usedSlotIds.add(slotId)
}
