/*
 * Waits 150 ms, then navigates from home to the game level fragment on the UI thread.
 */
package com.obraro.legendsofraavana

import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.delay

suspend fun HomeFragment.navigateToGameLevelAfterDelay() {
    // requireActivity in the finally block throws if the fragment is detached when the delay ends
    // or is cancelled.
    try {
        delay(150)
    } finally {
        // Navigate even when the delay is cancelled
        requireActivity().runOnUiThread {
            findNavController().navigate(HomeFragmentDirections.actionHomeFragmentToGameLevelFragment(false, 1));
        }
    }
}
