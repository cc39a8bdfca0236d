/*
 * Holds an interstitial ad queue, a limit of three, a loading flag and the current selection.
 */
package com.obraro.legendsofraavana

import kotlin.collections.ArrayDeque

class InterstitialAdState {
    val adQueue: ArrayDeque<GamePlayFragment.InterstitialAdCaches> = ArrayDeque()
    val maxAdsInCache: Int = 3
    var adisLoading = false
    var currentAdSelected: GamePlayFragment.InterstitialAdCaches? = null
}
