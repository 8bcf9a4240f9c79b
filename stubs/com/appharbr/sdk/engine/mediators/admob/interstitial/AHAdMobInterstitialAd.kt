// Stand-in for AppHarbr's wrapper of an AdMob interstitial ad (not served by any registry).
package com.appharbr.sdk.engine.mediators.admob.interstitial

class AHAdMobInterstitialAd : com.appharbr.sdk.engine.AHWrappedAd() {
    val adMobInterstitialAd: Any? get() = ad
}
