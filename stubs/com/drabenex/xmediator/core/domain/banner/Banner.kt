/*
 * Stand-in for the XMediator host SDK's banner contract (not served by any registry).
 */
package com.drabenex.xmediator.core.domain.banner

import android.view.View
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener

data class BannerSize(val width: Int, val height: Int)

interface BannerAdapter {
    var loadListener: LoadableListener?
    var showListener: AdapterShowListener?
    var networkImpressionAware: Boolean
    var view: View?
    fun load()
    fun destroy()
}
