/*
 * Carries the three values a gameplay screen starts with (a restart flag, a level and a sublevel)
 * and converts them to and from a Bundle or a SavedStateHandle under the same string keys. Reading
 * either container falls back to false, 1 and 0 for any key that is absent, so writing and then
 * reading gives back equal args.
 */
package com.obraro.legendsofraavana

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

/**
 * These defaults match the fallbacks used when a key is missing from either container.
 */
data class GameplayActivityArgs(
  val restartAllLevels: Boolean = false,
  val LevelNumber: Int = 1,
  val SubLevelNumber: Int = 0
) : NavArgs {
  /**
   * Writes every field, defaults included, so fromBundle finds each key and never falls back.
   */
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putBoolean("restartAllLevels", this.restartAllLevels)
    result.putInt("LevelNumber", this.LevelNumber)
    result.putInt("SubLevelNumber", this.SubLevelNumber)
    return result
  }

  /**
   * Stores the same three keys that fromSavedStateHandle reads.
   */
  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("restartAllLevels", this.restartAllLevels)
    result.set("LevelNumber", this.LevelNumber)
    result.set("SubLevelNumber", this.SubLevelNumber)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): GameplayActivityArgs {
      bundle.classLoader = GameplayActivityArgs::class.java.classLoader
      val __restartAllLevels : Boolean
      if (bundle.containsKey("restartAllLevels")) {
        __restartAllLevels = bundle.getBoolean("restartAllLevels")
      } else {
        __restartAllLevels = false
      }
      // An empty bundle yields GameplayActivityArgs(false, 1, 0), and one holding only LevelNumber
      // 3 yields (false, 3, 0).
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
      return GameplayActivityArgs(__restartAllLevels, __LevelNumber, __SubLevelNumber)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): GameplayActivityArgs {
      // Unlike the bundle path, a key that is present but holds null throws
      // IllegalArgumentException instead of taking the default. Only an absent key gets false, 1
      // or 0.
      val __restartAllLevels : Boolean?
      if (savedStateHandle.contains("restartAllLevels")) {
        __restartAllLevels = savedStateHandle["restartAllLevels"]
        if (__restartAllLevels == null) {
          throw IllegalArgumentException("Argument \"restartAllLevels\" of type boolean does not support null values")
        }
      } else {
        __restartAllLevels = false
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
      return GameplayActivityArgs(__restartAllLevels, __LevelNumber, __SubLevelNumber)
    }
  }
}
