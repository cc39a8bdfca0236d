/*
 * Carries the home screen's single navigation argument, restartLevel, and converts it to and from
 * a Bundle or a SavedStateHandle under the same "restartLevel" key. Both readers fall back to
 * false when the key is absent, so a caller that passes nothing gets a default instance.
 */
package com.obraro.legendsofraavana

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class HomeFragmentArgs(
    val restartLevel: Boolean = false
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putBoolean("restartLevel", this.restartLevel)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("restartLevel", this.restartLevel)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): HomeFragmentArgs {
            // Sets the class loader so the bundle unparcels with this app's loader before it is
            // read.
            bundle.setClassLoader(HomeFragmentArgs::class.java.classLoader)
            val __restartLevel : Boolean
            // A missing key gives false; a present key is read as stored.
            if (bundle.containsKey("restartLevel")) {
                __restartLevel = bundle.getBoolean("restartLevel")
            } else {
                __restartLevel = false
            }
            return HomeFragmentArgs(__restartLevel)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): HomeFragmentArgs {
            val __restartLevel : Boolean?
            if (savedStateHandle.contains("restartLevel")) {
                __restartLevel = savedStateHandle["restartLevel"]
                // The key can exist with a null value here, unlike a Bundle boolean, so that case
                // is rejected rather than defaulted.
                if (__restartLevel == null) {
                    throw IllegalArgumentException("Argument \"restartLevel\" of type boolean does not support null values")
                }
            } else {
                __restartLevel = false
            }
            return HomeFragmentArgs(__restartLevel)
        }
    }
}
