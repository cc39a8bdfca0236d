// Stand-in for Google Mobile Ads (com.google.android.gms.ads): not served here; ads load and show at once, without network.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.rewarded.RewardItem

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {
    }

    @JvmStatic
    fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {
    }
}

class RequestConfiguration private constructor() {
    class Builder {
        fun setTestDeviceIds(testDeviceIds: List<String>): Builder = this
        fun build(): RequestConfiguration = RequestConfiguration()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}

/**
 * Test controller of the stand-in ads. Only tests call it.
 */
object StandInAds {
    /** When true, every interstitial and rewarded load answers onAdFailedToLoad with a LoadAdError. */
    @Volatile
    var failLoads = false

    /** How many interstitials were shown since the last reset. */
    @Volatile
    var interstitialsShown = 0

    fun reset() {
        failLoads = false
        interstitialsShown = 0
    }

    internal fun loadError() = LoadAdError(3, "No fill.", "com.google.android.gms.ads")

    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
