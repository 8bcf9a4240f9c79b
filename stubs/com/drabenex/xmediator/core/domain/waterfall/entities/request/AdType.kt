/*
 * Stand-in for the XMediator host SDK's ad types (not served by any registry).
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.request

enum class AdType { BANNER, INTERSTITIAL, REWARDED, NATIVE, APP_OPEN }
