package com.obraro.legendsofraavana

import android.view.View
import kotlinx.coroutines.delay

/**
 * Keeps the error dialog up for a moment, then hides it and resets its text.
 */
suspend fun MainActivity.retrySaveGameStateToCloud() {
    // The finally block hides the card and resets its text even if the 3.5 s delay is cancelled.
    try {
        delay(3500)
    } finally {
        runOnUiThread {
            binding.activityErrorDialogCard.visibility = View.GONE
            binding.activityErrorDialogTextBox.text = resources.getText(R.string.app_name)
        }
    }
}
