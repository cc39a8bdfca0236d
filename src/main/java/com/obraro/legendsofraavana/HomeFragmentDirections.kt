/*
 * Builds the NavDirections for the three actions that leave the home screen. Only the game-level
 * action carries arguments; the two weapon actions hold just their action id.
 */
package com.obraro.legendsofraavana

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

/**
 * The private constructor means callers use only the companion factories.
 */
class HomeFragmentDirections private constructor() {
  private data class ActionHomeFragmentToGameLevelFragment(
    val restartLevel: Boolean = false,
    val LevelNumber: Int = 1,
    val SubLevelNumber: Int = 0
  ) : NavDirections {
    override val actionId: Int = R.id.action_HomeFragment_to_GameLevelFragment

    /**
     * Built fresh on each read. With no arguments passed, the bundle holds restartLevel false,
     * LevelNumber 1 and SubLevelNumber 0.
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putBoolean("restartLevel", this.restartLevel)
        result.putInt("LevelNumber", this.LevelNumber)
        result.putInt("SubLevelNumber", this.SubLevelNumber)
        return result
      }
  }

  companion object {
    fun actionHomeFragmentToGameLevelFragment(
      restartLevel: Boolean = false,
      LevelNumber: Int = 1,
      SubLevelNumber: Int = 0
    ): NavDirections = ActionHomeFragmentToGameLevelFragment(restartLevel, LevelNumber,
        SubLevelNumber)

    fun actionHomeFragmentToBuyWeaponFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_HomeFragment_to_BuyWeaponFragment)

    fun actionHomeFragmentToFreeWeaponFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_HomeFragment_to_FreeWeaponFragment)
  }
}
