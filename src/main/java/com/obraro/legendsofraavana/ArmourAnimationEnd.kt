package com.obraro.legendsofraavana

import android.view.View

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun armourAnimationEnd(fragment: GamePlayFragment, buttonView: View) {
    // The button is re-enabled and synced even if this 150 ms pause is cancelled.
    try {
        delay(150L)
    } catch (e: CancellationException) {
        // expected when job is cancelled; we still want to run cleanup
    } finally {
        fragment.binding.playerArmourButton.isEnabled = true

        // Apply the armour UI state on the main thread
        withContext(NonCancellable + Dispatchers.Main) {
            applyArmourState(fragment, buttonView)
        }
    }
}
