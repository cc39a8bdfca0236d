package com.obraro.legendsofraavana

import android.view.View
import kotlinx.coroutines.delay

/**
 * Keeps the status dialog up for 3.5 s, then hides it and restores the default text.
 */
suspend fun HomeFragment.showAuthenticationFailureAfterDelay(mainActivity: MainActivity) {
    try {
        delay(3500)
    } finally {
        // Reset the status dialog even when the delay is cancelled
        mainActivity.runOnUiThread {
            binding.authenticationStatusDialogBox.visibility = View.GONE
            binding.authenticationAlertDialog.text = resources.getText(R.string.app_name)
        }
    }
}
