package com.obraro.legendsofraavana

import android.view.View
import kotlinx.coroutines.delay

/**
 * Waits 100 ms, then shows the brief; cancelling only skips the wait.
 */
suspend fun HomeFragment.showMissionBriefAfterDelay() {
    try {
        delay(100)
    } finally {
        // Show the brief even when the delay is cancelled
        requireActivity().runOnUiThread {
            binding.missionBriefRelativeContainer.visibility = View.VISIBLE
        }
    }
}
