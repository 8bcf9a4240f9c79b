/*
 * Helpers for Magnite privacy links: one opens a URI in an ACTION_VIEW activity, the other keeps
 * only http or https URIs that have a non-blank host.
 */
@file:JvmName("MagniteNativeAdapterKt")

package io.cloudx.adapter.magnite

import android.content.Context
import android.content.Intent
import android.net.Uri

internal fun openMagnitePrivacyUrl(context: Context, uri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        // Required when context is not an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}

internal fun String?.toUsableHttpUri(): Uri? {
    if (this.isNullOrBlank()) {
        return null
    }

    val rawUri = Uri.parse(this)
    val scheme = rawUri.scheme.orEmpty()
    if (!scheme.equals("http", ignoreCase = true) && !scheme.equals("https", ignoreCase = true)) {
        return null
    }

    return if (rawUri.host.isNullOrBlank()) null else rawUri
}
