/*
 * Stand-in for the XMediator host SDK's load and show listeners (not served by any registry).
 */
package com.drabenex.xmediator.core.domain.fullscreen.listeners

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

interface LoadableListener {
    fun onLoaded()
    fun onFailedToLoad(error: AdapterLoadError)
}

interface AdapterShowListener {
    fun onShowed()
    fun onClicked()
    fun onDismissed()
    fun onNetworkImpression()
}
