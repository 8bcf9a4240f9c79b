// Stand-in for AppHarbr's wrapper of an Ad Manager interstitial ad (not served by any registry).
package com.appharbr.sdk.engine.mediators.gam.interstitial

class AHGamInterstitialAd : com.appharbr.sdk.engine.AHWrappedAd() {
    val gamInterstitialAd: Any? get() = ad
}
