package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.Deferred

/**
 * Tagged wrapper for a preserved fill slot. The slot has one of two states:
 * [InFlight] while the load is still running, [Loaded] once it completes.
 */
internal sealed class FillEntry(
    val wrapper: TransferableFillWrapper,
    val auctionContext: TelemetryAuctionContext,
    val auctionPayload: String,
    val bidPayload: String,
    val auctionId: String,
    val createdAt: Long,
    val ttlMs: Long,
    val originatingActivity: Activity?,
    /**
     * Which path placed this fill in the slot; defaults to `"preserved"`.
     */
    val source: String = "preserved",
    /**
     * Winning-bidder wire name captured for this fill, or null if it was not available.
     */
    val winningBidderWireName: String? = null,
) {
    /** Load in progress. */
    class InFlight(
        wrapper: TransferableFillWrapper,
        auctionContext: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        auctionId: String,
        createdAt: Long,
        ttlMs: Long,
        originatingActivity: Activity?,
        /**
         * Handle to the background load; resolves to a [CXResult] of the loaded [CloudXAd].
         */
        val pendingLoad: Deferred<CXResult<CloudXAd>>,
        source: String = "preserved",
        winningBidderWireName: String? = null,
    ) : FillEntry(wrapper, auctionContext, auctionPayload, bidPayload, auctionId, createdAt, ttlMs, originatingActivity, source, winningBidderWireName)

    /** Ad is fully loaded and ready to show. */
    class Loaded(
        wrapper: TransferableFillWrapper,
        auctionContext: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        auctionId: String,
        createdAt: Long,
        ttlMs: Long,
        originatingActivity: Activity?,
        source: String = "preserved",
        winningBidderWireName: String? = null,
    ) : FillEntry(wrapper, auctionContext, auctionPayload, bidPayload, auctionId, createdAt, ttlMs, originatingActivity, source, winningBidderWireName)
}
