/*
 * Stand-in for the Magnite SDK's native ads (not served by any registry). loadAd refuses a request
 * before init or without a placement id; otherwise it answers on the main thread. A bid load reads
 * its adm, a waterfall load takes the placement's next markup from MagniteSdk's inventory. The
 * markup is JSON (title, description, callToAction, rating, imageUrl, iconUrl); bad JSON
 * or an empty inventory fails the load. With autoBitmapDownload, each image URL gives a bitmap of
 * the requested size (this stand-in fetches nothing). A registered view fires adDisplayed once it
 * is attached to a window, and adClicked when a clickable view is tapped.
 */
package com.magnite.sdk.ads.nativead

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import com.magnite.sdk.adsbase.Ad
import com.magnite.sdk.adsbase.MagniteSdk
import com.magnite.sdk.adsbase.adlisteners.AdEventListener
import org.json.JSONException
import org.json.JSONObject

interface NativeAdInterface

interface NativeAdDisplayListener {
    fun adDisplayed(ad: NativeAdInterface)
    fun adHidden(ad: NativeAdInterface)
    fun adClicked(ad: NativeAdInterface)
    fun adNotDisplayed(ad: NativeAdInterface)
}

class NativeAdPreferences {
    enum class NativeAdBitmapSize(val pixels: Int) { SIZE150X150(150), SIZE340X340(340) }

    var placementId: String? = null
        private set
    var adsNumber = 1
    var autoBitmapDownload = false
    var primaryImageSize = NativeAdBitmapSize.SIZE340X340.ordinal
    var secondaryImageSize = NativeAdBitmapSize.SIZE150X150.ordinal

    fun setPlacementId(placementId: String) {
        this.placementId = placementId
    }
}

class NativeAdDetails internal constructor(markup: JSONObject, preferences: NativeAdPreferences) : NativeAdInterface {
    val title: String? = markup.optString("title").ifEmpty { null }
    val description: String? = markup.optString("description").ifEmpty { null }
    val callToAction: String? = markup.optString("callToAction").ifEmpty { null }
    val rating: Float = markup.optDouble("rating", 0.0).toFloat()
    val imageUrl: String? = markup.optString("imageUrl").ifEmpty { null }
    val secondaryImageUrl: String? = markup.optString("iconUrl").ifEmpty { null }
    val imageBitmap: Bitmap? = bitmapFor(imageUrl, preferences, preferences.primaryImageSize)
    val secondaryImageBitmap: Bitmap? = bitmapFor(secondaryImageUrl, preferences, preferences.secondaryImageSize)
    private var registered: List<View> = emptyList()

    fun registerViewForInteraction(container: View, clickableViews: List<View>, listener: NativeAdDisplayListener) {
        unregisterView()
        registered = clickableViews.ifEmpty { listOf(container) }
        registered.forEach { view -> view.setOnClickListener { listener.adClicked(this) } }
        val registration = registered
        container.post { if (registered === registration) listener.adDisplayed(this) }
    }

    fun unregisterView() {
        registered.forEach { it.setOnClickListener(null) }
        registered = emptyList()
    }

    private fun bitmapFor(url: String?, preferences: NativeAdPreferences, size: Int): Bitmap? {
        if (url == null || !preferences.autoBitmapDownload) return null
        val pixels = NativeAdPreferences.NativeAdBitmapSize.entries[size].pixels
        return Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
    }
}

class MagniteNativeAd(context: Context) : Ad() {
    var nativeAds: List<NativeAdDetails>? = null
        private set

    fun loadAd(preferences: NativeAdPreferences, listener: AdEventListener, adm: String?): Boolean {
        val placementId = preferences.placementId
        if (!MagniteSdk.isInitialized() || placementId.isNullOrEmpty()) return false
        Handler(Looper.getMainLooper()).post {
            val markup = adm ?: MagniteSdk.take(placementId)
            val details = markup?.let { read(it, preferences) }
            if (details == null) {
                errorMessage = if (markup == null) MagniteSdk.NO_FILL else "Invalid ad markup"
                return@post listener.onFailedToReceiveAd(this)
            }
            nativeAds = listOf(details).take(preferences.adsNumber)
            listener.onReceiveAd(this)
        }
        return true
    }

    private fun read(markup: String, preferences: NativeAdPreferences): NativeAdDetails? =
        try { NativeAdDetails(JSONObject(markup), preferences) } catch (e: JSONException) { null }

    companion object {
        @JvmStatic
        fun getPrivacyURL(): String? = MagniteSdk.privacyUrl

        @JvmStatic
        fun getPrivacyIcon(context: Context): Drawable = ColorDrawable(Color.rgb(0, 120, 215))
    }
}
