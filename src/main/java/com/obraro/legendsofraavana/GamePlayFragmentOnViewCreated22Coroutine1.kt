/*
 * Tells the weapon list that the row for weaponType was removed, but only while the fragment is
 * resumed. The notification runs on the main thread.
 */
package com.obraro.legendsofraavana

import androidx.lifecycle.Lifecycle
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GamePlayFragmentOnViewCreated22Coroutine1(
    private val fragment: GamePlayFragment,
    private val weaponType: WeaponType
) {
    suspend operator fun invoke() {
        if (fragment.lifecycle.currentState == Lifecycle.State.RESUMED) {
            withContext(Dispatchers.Main) {
                GamePlayFragmentOnViewCreated22Coroutine1Inner(fragment, weaponType).invoke()
            }
        }
    }
}
