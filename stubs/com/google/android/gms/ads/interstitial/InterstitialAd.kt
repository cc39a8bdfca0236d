// Stand-in for Google Mobile Ads interstitials (com.google.android.gms.ads.interstitial): not served here; loads succeed and show is shown then dismissed at once.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.StandInAds

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        StandInAds.interstitialsShown++
        StandInAds.post {
            fullScreenContentCallback?.onAdShowedFullScreenContent()
            // Dismissal follows showing at once, with no impression call; in the real SDK it comes
            // only when the user closes the ad.
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            StandInAds.post {
                if (StandInAds.failLoads) loadCallback.onAdFailedToLoad(StandInAds.loadError())
                else loadCallback.onAdLoaded(InterstitialAd())
            }
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
