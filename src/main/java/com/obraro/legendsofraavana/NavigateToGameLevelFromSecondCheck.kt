/*
 * Same as navigateToGameLevelAfterDelay: after 150 ms or on cancellation, navigates home to the
 * game level with arguments false and 1.
 */
package com.obraro.legendsofraavana

import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.delay

suspend fun HomeFragment.navigateToGameLevelFromSecondCheck() {
    // The activity lookup runs before posting, so a detached fragment throws before navigation is
    // queued.
    try {
        delay(150)
    } finally {
        // Navigate even when the delay is cancelled
        requireActivity().runOnUiThread {
            findNavController().navigate(HomeFragmentDirections.actionHomeFragmentToGameLevelFragment(false, 1));
        }
    }
}
