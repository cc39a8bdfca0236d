/*
 * Builds the navigation action from the game level screen to the gameplay activity. The companion
 * factory wraps the restart flag, level and sublevel in a private NavDirections object, whose
 * Bundle carries them under fixed string keys.
 */
package com.obraro.legendsofraavana

import android.os.Bundle
import androidx.navigation.NavDirections

class GameLevelFragmentDirections private constructor() {
  private data class ActionGameLevelFragmentToGamePlayActivity(
    public val restartAllLevels: Boolean = false,
    public val LevelNumber: Int = 1,
    public val SubLevelNumber: Int = 0
  ) : NavDirections {
    public override val actionId: Int =
        R.id.action_GameLevelFragment_to_GamePlayActivity

    public override val arguments: Bundle
      get() {
        // A new Bundle is built on every read. With no arguments given, it holds level 1, sublevel
        // 0 and no restart.
        val result = Bundle()
        result.putBoolean("restartAllLevels", this.restartAllLevels)
        result.putInt("LevelNumber", this.LevelNumber)
        result.putInt("SubLevelNumber", this.SubLevelNumber)
        return result
      }
  }

  public companion object {
    public fun actionGameLevelFragmentToGamePlayActivity(
      restartAllLevels: Boolean = false,
      levelNumber: Int = 1,
      subLevelNumber: Int = 0
    ): NavDirections =
        ActionGameLevelFragmentToGamePlayActivity(restartAllLevels, levelNumber, subLevelNumber)
  }
}
