package com.obraro.legendsofraavana

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class GamePlayFragmentOnViewCreated16Coroutine2(private val fragment: GamePlayFragment) {
    suspend operator fun invoke() {
        try {
            // Waits 6000 ms, six seconds, before the block runs; this delay is the only suspension
            // before the hand-off.
            delay(6000)
        } catch (e: CancellationException) {
            // Cancellation is swallowed; the follow-up below still runs.
        } finally {
            // Runs on the main thread whether the delay finished, was cancelled or failed.
            withContext(Dispatchers.Main) {
                fragment.resetGameNotification()
            }
        }
    }
}
