// Stand-in for AppHarbr's wrapper of an AdMob rewarded ad (not served by any registry).
package com.appharbr.sdk.engine.mediators.admob.rewarded

class AHAdMobRewardedAd : com.appharbr.sdk.engine.AHWrappedAd() {
    val adMobRewardedAd: Any? get() = ad
}
