// Stand-in for the Magnite SDK's load listener (not served by any registry).
package com.magnite.sdk.adsbase.adlisteners

interface AdEventListener {
    fun onReceiveAd(ad: com.magnite.sdk.adsbase.Ad)
    fun onFailedToReceiveAd(ad: com.magnite.sdk.adsbase.Ad?)
}
