// Stand-in for Google Mobile Ads rewarded ads (com.google.android.gms.ads.rewarded): not served here; loads succeed and show is shown, rewards 10 "coins", then dismissed.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.StandInAds

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    /**
     * The reward is fixed here; in the real SDK its amount and type come from the ad unit's
     * settings.
     */
    val rewardItem = RewardItem(10, "coins")

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        StandInAds.post {
            fullScreenContentCallback?.onAdShowedFullScreenContent()
            listener.onUserEarnedReward(rewardItem)
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) {
            StandInAds.post {
                if (StandInAds.failLoads) loadCallback.onAdFailedToLoad(StandInAds.loadError())
                else loadCallback.onAdLoaded(RewardedAd())
            }
        }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class RewardItem internal constructor(val amount: Int, val type: String)
