/*
 * Stand-in for the XMediator host SDK's fullscreen (rewarded) adapter contract (not served by any
 * registry): the host calls onLoad, then onShowed, then onDestroy.
 */
package com.drabenex.xmediator.core.domain.rewarded

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener

interface RewardListener {
    fun onEarnReward()
}

abstract class RewardedAdapter {
    var loadListener: LoadableListener? = null
    var showListener: AdapterShowListener? = null
    var rewardListener: RewardListener? = null

    abstract val extras: String
    abstract val isReady: Boolean
    abstract fun onLoad()
    abstract fun onShowed(activity: Activity)
    abstract fun onDestroy()
}
