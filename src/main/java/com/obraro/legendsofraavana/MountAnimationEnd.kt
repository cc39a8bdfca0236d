package com.obraro.legendsofraavana

import android.view.View

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * After a 450 ms pause, or its cancellation, the mount button is re-enabled and tinted gold. Level
 * and quantity are left unchanged.
 */
suspend fun mountAnimationEnd(fragment: GamePlayFragment, buttonView: View) {
    try {
        delay(450L)
    } catch (e: CancellationException) {
        // Expected cancellation - perform cleanup code below in finally block.
    } finally {
        fragment.binding.playerMountButton.isEnabled = true

        // Post UI update onto the main thread
        withContext(NonCancellable + Dispatchers.Main) {
            applyGoldTint(fragment, buttonView)
        }
    }
}
