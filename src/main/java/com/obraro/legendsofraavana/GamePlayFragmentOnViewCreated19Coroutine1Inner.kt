/*
 * Writes param as the selected weapon's quantity text, then refreshes the weapon button's alpha.
 */
package com.obraro.legendsofraavana

import java.util.Locale

class GamePlayFragmentOnViewCreated19Coroutine1Inner(
    private val fragment: GamePlayFragment,
    private val param: Int
) {
    suspend operator fun invoke() {
        val target = fragment.binding.selectedWeaponItemQuantity
        // Locale.US keeps plain ASCII digits on any device, so 12 is shown as "12".
        target.text = String.format(Locale.US, "%d", param)
        fragment.setWeaponButtonAlpha(fragment.binding.selectedWeaponItemImage, target)
    }
}
