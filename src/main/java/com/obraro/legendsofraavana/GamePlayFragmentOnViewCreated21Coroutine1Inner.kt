/*
 * Gives the weapon list adapter a list built from the values of the view model's current weapon
 * inventory map.
 */
package com.obraro.legendsofraavana

import com.obraro.legendsofraavana.Adapters.WeaponListAdapter

class GamePlayFragmentOnViewCreated21Coroutine1Inner(private val fragment: GamePlayFragment) {
    suspend operator fun invoke() {
        // The cast to WeaponListAdapter? lets only null or that type through, and a null adapter
        // skips the submit. An unset inventory value passes null to submitList.
        fragment.binding.weaponListRecyclerView.childCount
        (fragment.binding.weaponListRecyclerView.adapter as WeaponListAdapter?)?.submitList(
            fragment.gameplayViewModel.currentWeaponInventory.value?.values?.toList()
        )
    }
}
