/*
 * Waits 150 ms, then hides the mission brief container on the UI thread.
 */
package com.obraro.legendsofraavana

import android.view.View
import kotlinx.coroutines.delay

suspend fun HomeFragment.hideMissionBriefAfterDelay() {
    // With no finally block, cancellation here skips the hide entirely.
    delay(150)
    requireActivity().runOnUiThread {
        binding.missionBriefRelativeContainer.visibility = View.GONE
    }
}
