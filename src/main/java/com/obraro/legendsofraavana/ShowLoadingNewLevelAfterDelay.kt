/*
 * Suspends 3.3 seconds, then, on the main thread, types the loading message into the mission
 * notification until the level transition ends. It shares the view model's letterIndex with the
 * cancel listener's loop, so the typing resumes where the other left off.
 */
package com.obraro.legendsofraavana

import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun GamePlayFragment.showLoadingNewLevelAfterDelay() {
    try {
        // 300 ms times 11 gives a 3300 ms wait. A cancellation here is swallowed, and the finally
        // block still runs.
        delay(300 * 11)
    } catch (error: CancellationException) {
        // Cancellation still shows the loading message below, without rethrowing
    } finally {
        withContext(Dispatchers.Main) {
            var loopCounter = 0
            if(gameplayViewModel.levelCompletedTransitionInProgress.value == false || loopCounter > 1800){
                // Safe check till 3 minutes
                binding.missionSuccessNotification.text = resources.getText(R.string.loading_new_level)
                return@withContext
            }
            delay(100)
            while (true) {
                loopCounter++
                val loadingTextTyped = GameplayViewModel.levelLoadingMessage.dropLast(gameplayViewModel.letterIndex)
                binding.missionSuccessNotification.text = loadingTextTyped
                // Lowering the shared index reveals one more character on each 100 ms pass.
                gameplayViewModel.letterIndex--
                if (gameplayViewModel.letterIndex <= 0) {
                    gameplayViewModel.letterIndex = GameplayViewModel.levelLoadingMessage.length - 5 // 5 is buffer
                }

                // Stops when the view model clears the transition flag or after 1800 passes,
                // leaving the static loading text in place.
                if(gameplayViewModel.levelCompletedTransitionInProgress.value == false || loopCounter > 1800){
                    // Stop once the transition is over or the time limit is reached
                    binding.missionSuccessNotification.text = resources.getText(R.string.loading_new_level)
                    return@withContext
                }
                delay(100)
            }
        }
    }
}
