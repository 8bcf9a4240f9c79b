/*
 * Reads the Magnite placement id from the server extras, and turns a failed Magnite load into a
 * CloudX error: the SDK's no-fill becomes ADAPTER_NO_FILL, anything else ADAPTER_INTERNAL_ERROR.
 */
package io.cloudx.adapter.magnite

import android.os.Bundle
import com.magnite.sdk.adsbase.Ad
import com.magnite.sdk.adsbase.MagniteSdk
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

private const val KEY_PLACEMENT_ID = "placement_id"

internal fun getMagnitePlacementId(serverExtras: Bundle): String? = serverExtras.getString(KEY_PLACEMENT_ID)

internal fun Ad?.resolveAdError(): CloudXError {
    val message = this?.errorMessage ?: "unknown error"
    val code = if (message == MagniteSdk.NO_FILL) CloudXErrorCode.ADAPTER_NO_FILL else CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    return code.toCloudXError("[Magnite] Native ad failed to load: $message")
}
