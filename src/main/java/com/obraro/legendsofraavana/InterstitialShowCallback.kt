package com.obraro.legendsofraavana

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

/**
 * Dismissal and failure to show both end the ad, so each clears loadedAd and isAdShowing.
 */
class InterstitialShowCallback(private val adInfo: MainActivity.InterstitialAdInfo) : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            // Don't forget to set the ad reference to null so you
            // don't show the ad a second time.
            adInfo.loadedAd = null
            adInfo.isAdShowing = false
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // Called when fullscreen content failed to show.
            // Don't forget to set the ad reference to null so you
            // don't show the ad a second time.
            adInfo.loadedAd = null
            adInfo.isAdShowing = false
        }

        /**
         * Clicks, impressions and the shown event change no ad state.
         */
        override fun onAdClicked() {
        }

        override fun onAdImpression() {
        }

        override fun onAdShowedFullScreenContent() {
            // Called when fullscreen content is shown.
        }
    }
