/*
 * Resubmits the current weapon inventory to the weapon list only while the fragment is resumed,
 * running the view work on the main thread.
 */
package com.obraro.legendsofraavana

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GamePlayFragmentOnViewCreated21Coroutine1(private val fragment: GamePlayFragment) {
    suspend operator fun invoke() {
        if (fragment.lifecycle.currentState == Lifecycle.State.RESUMED) {
            withContext(Dispatchers.Main) {
                GamePlayFragmentOnViewCreated21Coroutine1Inner(fragment).invoke()
            }
        }
    }
}
