/*
 * Updates the selected-weapon quantity display with param by running
 * GamePlayFragmentOnViewCreated19Coroutine1Inner on the main thread.
 */
package com.obraro.legendsofraavana

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GamePlayFragmentOnViewCreated19Coroutine1(
    private val fragment: GamePlayFragment,
    private val param: Int
) {
    suspend operator fun invoke() {
        // The update happens only if the fragment is resumed when checked; otherwise param is
        // dropped and nothing retries it.
        if (fragment.lifecycle.currentState == Lifecycle.State.RESUMED) {
            withContext(Dispatchers.Main) {
                GamePlayFragmentOnViewCreated19Coroutine1Inner(fragment, param).invoke()
            }
        }
    }
}
