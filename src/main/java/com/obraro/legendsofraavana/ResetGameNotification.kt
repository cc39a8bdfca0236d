/*
 * Hides the game notification and puts the loading-level text back in it.
 */
package com.obraro.legendsofraavana

import android.view.View

fun GamePlayFragment.resetGameNotification() {
    binding.gameNotification.visibility = View.GONE
    binding.gameNotification.text =
        resources.getText(R.string.loading_new_level)
}
