/*
 * Holds the three navigation arguments for the game level screen and converts them to and from a
 * Bundle or a SavedStateHandle under the keys restartLevel, LevelNumber and SubLevelNumber. Both
 * readers use the constructor defaults (false, 1, 0) for absent keys, so a round trip through
 * either pair of methods gives back an equal object.
 */
package com.obraro.legendsofraavana

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

public data class GameLevelFragmentArgs(
  public val restartLevel: Boolean = false,
  public val LevelNumber: Int = 1,
  public val SubLevelNumber: Int = 0,
) : NavArgs {
  /**
   * Keys written here must match those read in fromBundle; a mismatch silently restores the
   * default instead.
   */
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putBoolean("restartLevel", this.restartLevel)
    result.putInt("LevelNumber", this.LevelNumber)
    result.putInt("SubLevelNumber", this.SubLevelNumber)
    return result
  }

  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("restartLevel", this.restartLevel)
    result.set("LevelNumber", this.LevelNumber)
    result.set("SubLevelNumber", this.SubLevelNumber)
    return result
  }

  public companion object {
    /**
     * JvmStatic lets Java call this as a static method on GameLevelFragmentArgs.
     */
    @JvmStatic
    public fun fromBundle(bundle: Bundle): GameLevelFragmentArgs {
      // Sets the bundle's class loader to this class's loader before any value is read.
      bundle.classLoader = GameLevelFragmentArgs::class.java.classLoader
      val __restartLevel : Boolean
      // Each absent key falls back to the constructor default, so an empty bundle gives (false, 1,
      // 0).
      if (bundle.containsKey("restartLevel")) {
        __restartLevel = bundle.getBoolean("restartLevel")
      } else {
        __restartLevel = false
      }
      val __LevelNumber : Int
      if (bundle.containsKey("LevelNumber")) {
        __LevelNumber = bundle.getInt("LevelNumber")
      } else {
        __LevelNumber = 1
      }
      val __SubLevelNumber : Int
      if (bundle.containsKey("SubLevelNumber")) {
        __SubLevelNumber = bundle.getInt("SubLevelNumber")
      } else {
        __SubLevelNumber = 0
      }
      return GameLevelFragmentArgs(__restartLevel, __LevelNumber, __SubLevelNumber)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): GameLevelFragmentArgs {
      // Unlike the Bundle path, a key present with a null value throws IllegalArgumentException
      // instead of defaulting; only an absent key gives the default.
      val __restartLevel : Boolean?
      if (savedStateHandle.contains("restartLevel")) {
        __restartLevel = savedStateHandle["restartLevel"]
        if (__restartLevel == null) {
          throw IllegalArgumentException("Argument \"restartLevel\" of type boolean does not support null values")
        }
      } else {
        __restartLevel = false
      }
      val __LevelNumber : Int?
      if (savedStateHandle.contains("LevelNumber")) {
        __LevelNumber = savedStateHandle["LevelNumber"]
        if (__LevelNumber == null) {
          throw IllegalArgumentException("Argument \"LevelNumber\" of type integer does not support null values")
        }
      } else {
        __LevelNumber = 1
      }
      val __SubLevelNumber : Int?
      if (savedStateHandle.contains("SubLevelNumber")) {
        __SubLevelNumber = savedStateHandle["SubLevelNumber"]
        if (__SubLevelNumber == null) {
          throw IllegalArgumentException("Argument \"SubLevelNumber\" of type integer does not support null values")
        }
      } else {
        __SubLevelNumber = 0
      }
      return GameLevelFragmentArgs(__restartLevel, __LevelNumber, __SubLevelNumber)
    }
  }
}
