/*
 * Reports telemetry for one mediated ad attempt: load and display errors, impressions, clicks,
 * rewards and one destruction metric. Callback-driven methods rebuild an auction view from the
 * shared attempt context plus each callback's data. Load errors, and destruction reported without
 * data, use the bare attempt context instead. Two atomic flags are the shared state: after an
 * impression is tracked, releaseSelection no longer frees the registry entry, and only the first
 * trackDestroyed call emits anything.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns one mediated ad attempt's reporting lifecycle. Load errors are reported against
 * [attemptContext]; callback events use a copy of it enriched with the callback's placement,
 * custom data and network name.
 */
class MediatorAdLifecycleTracker(
    private val attemptContext: TelemetryAuctionContext,
    private val adType: AdType,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val impressionRegistry: OrchestratorImpressionRegistry? = null,
) {
    /**
     * Set by trackImpression and never cleared; once it is true, releaseSelection leaves the
     * impression-registry entry for this auction in place.
     */
    private val shown = AtomicBoolean(false)
    /**
     * Guards trackDestroyed so that repeated or concurrent destruction callbacks yield at most one
     * AdapterDestroyed metric for this attempt.
     */
    private val destroyed = AtomicBoolean(false)

    /**
     * Release the impression-registry selection owned by [attemptContext] unless the ad has
     * already been shown.
     */
    fun releaseSelection() {
        // With no registry supplied this does nothing; the entry is keyed by the attempt's auction
        // id, the same key trackClick uses for click counts.
        if (!shown.get()) impressionRegistry?.forget(attemptContext.auctionId)
    }

    /**
     * Build the auction view for a callback from [attemptContext] and the callback envelope.
     */
    private fun auction(
        data: MediatorAdLifecycleData,
    ): TelemetryAuctionContext {
        // All other fields, including auctionId, come from the attempt unchanged; nothing is
        // cached, so each callback gets a fresh copy built from its own data.
        return attemptContext.copy(
            placement = data.placement,
            customData = data.customData,
            networkName = data.networkName,
        )
    }

    /** Track an adapter load failure against the attempt context. */
    fun trackLoadError(error: CloudXError) {
        trackError(error, attemptContext)
    }

    /** Track an adapter display failure against the callback's auction view. */
    fun trackDisplayError(error: CloudXError, data: MediatorAdLifecycleData) {
        trackError(error, auction(data))
    }

    /**
     * Dual-emit the adapter error metric and the CloudX error event.
     * Adapter id and network name labels are left empty.
     */
    private fun trackError(error: CloudXError, auction: TelemetryAuctionContext) {
        // The metric carries the auction view and converted error, while the event below gets only
        // the message and the cause's stack trace.
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterError(
                auction = auction,
                adapterId = "",
                networkName = "",
                error = error.toTelemetryError(),
            ),
        )
        // The stack trace is null when the error has no cause, so the event then carries only the
        // message.
        eventTelemetryTracker.trackError(error.message, error.cause?.stackTraceToString())
    }

    /** Record an adapter-derived impression, including the time to the first ad when it applies. */
    fun trackImpression(data: MediatorAdLifecycleData) {
        // Marked before any reporting, so a later releaseSelection keeps the registry entry even
        // if one of the tracker calls below throws.
        shown.set(true)
        sessionMetricsTracker.recordImpression(adType)
        // A null result skips the TimeToFirstAd metric; a non-null value is passed through as that
        // metric's payload.
        sessionMetricsTracker.maybeRecordFirstImpression()?.let {
            metricsTelemetryTracker.track(TelemetryMetric.TimeToFirstAd(it))
        }
        eventTelemetryTracker.trackImpression(
            auction = auction(data),
            adapterId = "",
            networkName = "",
            creativeId = data.creativeId,
            revenueUsd = data.revenueUsd,
            precision = data.revenuePrecision,
        )
    }

    /**
     * Emit a click with the session's cumulative click count for this auction.
     */
    fun trackClick(data: MediatorAdLifecycleData) {
        // The count is keyed by the attempt's auction id, not the callback data, so successive
        // clicks on this attempt report 1, 2, 3 and so on.
        val clickCount = sessionMetricsTracker.incrementAndGetClickCount(attemptContext.auctionId)
        eventTelemetryTracker.trackClick(
            auction = auction(data),
            adapterId = "",
            networkName = "",
            clickCount = clickCount,
            creativeId = data.creativeId,
        )
    }

    /**
     * Emit a reward event for an adapter reward callback.
     */
    fun trackReward(reward: CloudXReward, data: MediatorAdLifecycleData) {
        // The reward amount and label are forwarded as given; unlike clicks and impressions, no
        // session counter is touched.
        eventTelemetryTracker.trackReward(
            auction = auction(data),
            adapterId = "",
            networkName = "",
            amount = reward.amount,
            label = reward.label,
            creativeId = data.creativeId,
        )
    }

    /** Record exactly one terminal adapter destruction for the callback-described attempt. */
    fun trackDestroyed(reason: String, data: MediatorAdLifecycleData?) {
        // compareAndSet lets exactly one caller flip false to true; every later call returns here,
        // even with a different reason or data.
        if (!destroyed.compareAndSet(false, true)) return
        // With null data the metric falls back to the bare attempt context, the same view used for
        // load errors.
        val auction = data?.let(::auction) ?: attemptContext
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterDestroyed(auction, destroyReason = reason),
        )
    }
}
