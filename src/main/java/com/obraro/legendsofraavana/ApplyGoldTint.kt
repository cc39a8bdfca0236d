/*
 * Tints a button's background bright gold, using the fragment's context to resolve the colour.
 */
package com.obraro.legendsofraavana

import android.content.res.ColorStateList
import android.view.View

import androidx.core.content.ContextCompat

fun applyGoldTint(fragment: GamePlayFragment, buttonView: View) {
    buttonView.backgroundTintList = ColorStateList.valueOf(
        ContextCompat.getColor(fragment.requireContext(), R.color.gold_bright)
    )
}
