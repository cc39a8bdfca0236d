package com.obraro.legendsofraavana

import android.view.View
import kotlinx.coroutines.delay

/**
 * Hides the status dialog after 3.5 s and puts back the app name text.
 */
suspend fun HomeFragment.showAuthenticationFailureFromCloud(mainActivity: MainActivity) {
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
