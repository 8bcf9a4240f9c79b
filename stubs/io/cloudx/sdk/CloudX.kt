/*
 * Stand-in for the CloudX SDK's public types that adapters use (not served by any registry):
 * errors, the logger (android.util.Log under a tag) and the native ad the host renders.
 */
package io.cloudx.sdk

import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup

enum class CloudXErrorCode {
    ADAPTER_NO_FILL,
    ADAPTER_MISSING_NATIVE_AD_ASSETS,
    ADAPTER_INVALID_SERVER_EXTRAS,
    ADAPTER_NOT_INITIALIZED,
    ADAPTER_INTERNAL_ERROR,
}

data class CloudXError(val code: CloudXErrorCode, val message: String)

fun CloudXErrorCode.toCloudXError(message: String) = CloudXError(this, message)

class CloudXLogger(private val tag: String) {
    fun d(message: String) = Log.d(tag, message)
    fun w(message: String) = Log.w(tag, message)
    fun e(message: String, error: Throwable? = null) = Log.e(tag, message, error)
}

data class CloudXNativeAdImage(val drawable: Drawable?, val uri: Uri?)

interface CloudXNativeAd {
    val title: String?
    val body: String?
    val advertiser: String?
    val callToAction: String?
    val starRating: Double?
    val isExpired: Boolean
    val icon: CloudXNativeAdImage?
    val mainImage: CloudXNativeAdImage?
    val mediaView: View?
    val optionsView: View?
    val isVideoContent: Boolean
    val mediaContentAspectRatio: Float
    fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean
}
