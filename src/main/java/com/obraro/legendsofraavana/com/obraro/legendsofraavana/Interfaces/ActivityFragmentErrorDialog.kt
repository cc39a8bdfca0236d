/*
 * Shows an error card with msg, then after duration milliseconds hides it and restores defaultMsg.
 * The reset sits in finally, so it also runs if the scope is cancelled during the delay.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces

import android.view.View
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

interface ActivityFragmentErrorDialog {
    fun initiateErrorMessageDialog(msg: String = "Products could not be fetched",
                                   defaultMsg: String,
                                   duration: Long,
                                   lifecycleScope: CoroutineScope,
                                   cardView: View,
                                   textView: TextView){
        cardView.visibility = View.VISIBLE
        textView.text = msg
        // Returns at once; the card stays visible while the coroutine waits.
        lifecycleScope.launch {
            try {
                delay(duration)
            } finally {
                cardView.visibility = View.GONE
                textView.text = defaultMsg
            }
        }
    }
}
