/*
 * Tells the weapon list's adapter that the row holding weaponType changed, so RecyclerView rebinds
 * that row.
 */
package com.obraro.legendsofraavana

import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

class GamePlayFragmentOnViewCreated23Coroutine1Inner(
    private val fragment: GamePlayFragment,
    private val weaponType: WeaponType
) {
    suspend operator fun invoke() {
        // No notification is sent if the position lookup returns null or the adapter is null.
        fragment.getWeaponViewHolderAdapterPosition(weaponType)?.let {
            fragment.binding.weaponListRecyclerView.adapter?.notifyItemChanged(
                it
            )
        }
    }
}
