package com.obraro.legendsofraavana

import androidx.lifecycle.Lifecycle

import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Applies the weapon on the main dispatcher, but only while the fragment is resumed.
suspend fun updateWeaponWhenResumed(fragment: GamePlayFragment, weaponType: WeaponType) {
    // If the fragment is not resumed the call does nothing, and the weapon is not applied later.
    if (fragment.lifecycle.currentState == Lifecycle.State.RESUMED) {
        withContext(Dispatchers.Main) {
            GamePlayFragmentOnViewCreated23Coroutine1Inner(fragment, weaponType).invoke()
        }
    }
}
