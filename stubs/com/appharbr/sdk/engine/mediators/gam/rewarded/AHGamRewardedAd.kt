// Stand-in for AppHarbr's wrapper of an Ad Manager rewarded ad (not served by any registry).
package com.appharbr.sdk.engine.mediators.gam.rewarded

class AHGamRewardedAd : com.appharbr.sdk.engine.AHWrappedAd() {
    val gamRewardedAd: Any? get() = ad
}
