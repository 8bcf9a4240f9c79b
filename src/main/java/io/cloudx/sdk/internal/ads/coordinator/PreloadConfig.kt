/*
 * Holds the preload settings for one ad unit. from() takes the global enabled flag and the
 * commit-rate floor from the ad-cache config, takes the per-unit enabled flag from the ad-unit
 * config, and takes the cache flag and TTL from the caller. hasPublisherTargeting calls the extras
 * provider on every check, so it reflects the provider's current map rather than a snapshot taken
 * at build time.
 */
package io.cloudx.sdk.internal.ads.coordinator

import io.cloudx.sdk.internal.config.Config

/**
 * Preload config for an ad unit. The `hasPublisherTargeting` gate is a
 * lambda, evaluated each time it is checked.
 */
internal data class PreloadConfig(
    val globalEnabled: Boolean,
    val adUnitEnabled: Boolean,
    val commitRateFloorPct: Int,
    val cacheEnabled: Boolean,
    val fillTtlMs: Long,
    /**
     * True when the publisher has supplied any targeting.
     */
    val hasPublisherTargeting: () -> Boolean = { false },
) {
    // Without a provider argument, the default returns an empty map, so hasPublisherTargeting
    // stays false. Each call creates a new lambda, and data-class equality compares that lambda by
    // reference.
    companion object {
        /**
         * Build a [PreloadConfig] from the cache config, the ad-unit config and
         * per-instance parameters.
         *
         * The resulting `hasPublisherTargeting` is true whenever
         * [publisherExtrasProvider] returns a non-empty map.
         */
        fun from(
            adCacheConfig: Config.AdCacheConfig,
            adUnit: Config.AdUnit,
            cacheEnabled: Boolean,
            fillTtlMs: Long,
            publisherExtrasProvider: () -> Map<String, Any> = { emptyMap() },
        ): PreloadConfig = PreloadConfig(
            globalEnabled = adCacheConfig.preloadEnabled,
            adUnitEnabled = adUnit.preloadEnabled,
            commitRateFloorPct = adCacheConfig.preloadCommitRateFloorPct,
            cacheEnabled = cacheEnabled,
            fillTtlMs = fillTtlMs,
            hasPublisherTargeting = { publisherExtrasProvider().isNotEmpty() },
        )
    }
}
