package com.obraro.legendsofraavana

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Either load outcome resets isAdShowing; a failed load also clears loadedAd so no earlier ad stays
 * usable.
 */
class LoadInterstitialAdCallback(private val adInfo: MainActivity.InterstitialAdInfo) : InterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: InterstitialAd) {
            adInfo.loadedAd = ad
            adInfo.isAdShowing = false
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adInfo.loadedAd = null
            adInfo.isAdShowing = false
            val description = "domain: ${adError.domain}, code: ${adError.code}, " +
                    "message: ${adError.message}"
        }
    }
