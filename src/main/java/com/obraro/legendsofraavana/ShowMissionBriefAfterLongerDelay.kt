package com.obraro.legendsofraavana

import android.view.View
import kotlinx.coroutines.delay

/**
 * Same as the 100 ms variant, but waits 150 ms before showing.
 */
suspend fun HomeFragment.showMissionBriefAfterLongerDelay() {
    try {
        delay(150)
    } finally {
        // Show the brief even when the delay is cancelled
        requireActivity().runOnUiThread {
            binding.missionBriefRelativeContainer.visibility = View.VISIBLE
        }
    }
}
