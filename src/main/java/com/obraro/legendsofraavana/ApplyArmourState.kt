/*
 * Updates the armour button from the gameplay view model. Without donned armour, it shows the
 * zero-health level and a gray tint. With armour, it shows the current armour health level and a
 * gold tint. Then it copies the armour quantity to the button and the levels config.
 */
package com.obraro.legendsofraavana

import android.content.res.ColorStateList
import android.view.View

import androidx.core.content.ContextCompat

import com.obraro.legendsofraavana.game.GameHelper

// Syncs the armour button's level, tint and quantity with the view model
// and stores the quantity in the levels config.
fun applyArmourState(fragment: GamePlayFragment, buttonView: View) {
    val isArmourDonned = fragment.gameplayViewModel.isArmourDonned
    if (!isArmourDonned) {
        fragment.binding.playerArmourButton.levelHeightBasedOnHealth = (
            fragment.binding.playerArmourButton.healthToLevel(0f)
        )
        buttonView.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(fragment.requireContext(), R.color.gray_400)
        )
    } else {
        // If the armour health value is null, the button keeps its previous level.
        fragment.gameplayViewModel.currentDonnedArmourHealth.value?.let {
            fragment.binding.playerArmourButton.levelHeightBasedOnHealth = (
                fragment.binding.playerArmourButton.healthToLevel(it)
            )
        }
        buttonView.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(fragment.requireContext(), R.color.gold_bright)
        )
    }

    // A null quantity changes neither the button nor the config, and the config write is skipped
    // when no levels config is loaded.
    fragment.gameplayViewModel.currentArmourQuantity.value?.let {
        fragment.binding.playerArmourButton.armourQuantity = it
        GameHelper.levelsJsonConfig?.currentBrahmaArmourInventory = it
    }
}
