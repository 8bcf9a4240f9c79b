/*
 * Keeps one AdUnitCoordinator per non-blank ad-unit ID in a concurrent map and hands it out on
 * request. The bulk operations walk every registered coordinator: flushAll passes the caller's
 * reason, flushUncommittedForActivity lets each coordinator match the given Activity, and clearAll
 * flushes each coordinator before emptying the map. After clearAll, the next forAdUnit call for an
 * ID builds a new coordinator.
 */
package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of [AdUnitCoordinator] keyed by ad-unit ID.
 *
 * Coordinators are created on the first [forAdUnit] call for a given ad-unit ID
 * and live until [clearAll] is called.
 */
internal object AdUnitCoordinators {

    private val coordinators = ConcurrentHashMap<String, AdUnitCoordinator>()

    /**
     * Shared coordinator returned for a blank ad-unit ID; it is never registered.
     */
    private val blankIdCoordinator: AdUnitCoordinator = AdUnitCoordinator(adUnitId = "")

    /**
     * Returns the coordinator for [adUnitId]. Creates and registers a fresh
     * instance on first call.
     */
    fun forAdUnit(adUnitId: String): AdUnitCoordinator {
        // Whitespace-only IDs such as "  " also get this shared instance. It is never in the map,
        // so flushAll and clearAll never reach it.
        if (adUnitId.isBlank()) return blankIdCoordinator
        return coordinators[adUnitId] ?: run {
            val coordinator = AdUnitCoordinator(adUnitId)
            // If two threads race on "unit-1", putIfAbsent returns the instance the first thread
            // stored, so both callers get it and the second thread's new instance is dropped.
            coordinators.putIfAbsent(adUnitId, coordinator) ?: coordinator
        }
    }

    /**
     * Fire [AdUnitCoordinator.flushUncommitted] on every registered coordinator with
     * the given [reason].
     */
    fun flushAll(reason: String) {
        coordinators.values.forEach { it.flushUncommitted(reason) }
    }

    /**
     * Flush uncommitted fills across all ad units whose originating [Activity] matches
     * [activity].
     */
    fun flushUncommittedForActivity(activity: Activity) {
        coordinators.values.forEach { it.flushUncommittedIfOriginatingActivity(activity) }
    }

    /**
     * Flush all uncommitted fills with reason `"deinitialize"` and then clear the registry.
     */
    fun clearAll() {
        // Flushing comes before clearing so each coordinator still gets the "deinitialize" reason
        // before the map forgets it.
        coordinators.values.forEach { it.flushUncommitted("deinitialize") }
        coordinators.clear()
    }
}
