/*
 * Turns APS responses and targeting into the strings the mediation core carries: toAdm packs the
 * targeting map as JSON under "adm", and toExtras describes a response for logs and extras.
 */
package com.drabenex.xmediator.mediation.aps.utils

import com.amazon.device.ads.DTBAdResponse
import com.drabenex.xmediator.core.domain.initialization.entities.BidType
import org.json.JSONObject

internal fun Map<String, String>.toAdm(): Map<String, String> = mapOf("adm" to JSONObject(this).toString())

internal fun DTBAdResponse.toExtras(slotId: String, bidType: BidType?): String =
    "slotId=$slotId bidId=$bidId bidType=${bidType ?: "unknown"}"
