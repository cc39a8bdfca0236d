/*
 * After a level-loading animation is cancelled, waits 300 ms and then types out the loading
 * message in the mission notification on the main thread. It keeps going until the view model says
 * the level transition is over. The typing position is the view model's letterIndex, which the
 * fragment's delayed loader also uses, so both continue one sequence.
 */
package com.obraro.legendsofraavana

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import androidx.lifecycle.lifecycleScope
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoadingNewLevelAnimatorListener(private val fragment: GamePlayFragment) :
    AnimatorListenerAdapter() {
    /**
     * A normal end adds nothing; only a cancel starts the typing.
     */
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
    }
    override fun onAnimationCancel(animation: Animator) {
        super.onAnimationCancel(animation)
        // Launched in the fragment's lifecycle scope, so the work is cancelled when that lifecycle
        // is destroyed.
        fragment.lifecycleScope.launch {
            try {
                delay(300)
            } catch (error: CancellationException) {
                // Cancellation still shows the loading message below, without rethrowing
            } finally {
                withContext(Dispatchers.Main) {
                    var loopCounter = 0
                    // If the transition has already finished, the static loading text is shown and
                    // no typing happens.
                    if(fragment.gameplayViewModel.levelCompletedTransitionInProgress.value == false || loopCounter > 1800){
                        // Safe check till 3 minutes
                        fragment.binding.missionSuccessNotification.text = fragment.resources.getText(R.string.loading_new_level)
                        return@withContext
                    }
                    delay(100)
                    while (true) {
                        loopCounter++
                        val loadingTextTyped = GameplayViewModel.levelLoadingMessage.dropLast(fragment.gameplayViewModel.letterIndex)
                        fragment.binding.missionSuccessNotification.text = loadingTextTyped
                        fragment.gameplayViewModel.letterIndex--
                        if (fragment.gameplayViewModel.letterIndex <= 0) {
                            // On reaching zero the index restarts at length minus five, for
                            // example 15 for a 20-character message, so typing begins again from
                            // five visible letters.
                            fragment.gameplayViewModel.letterIndex = GameplayViewModel.levelLoadingMessage.length - 5 // 5 is buffer
                        }

                        if(fragment.gameplayViewModel.levelCompletedTransitionInProgress.value == false || loopCounter > 1800){
                            // Stop once the transition is over or the time limit is reached
                            fragment.binding.missionSuccessNotification.text = fragment.resources.getText(R.string.loading_new_level)
                            return@withContext
                        }
                        delay(100)
                    }
                }
            }
        }
    }
}
