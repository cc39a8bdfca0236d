/*
 * Contract for restoring a button's enabled state and scale, and for running a scale animation
 * with an optional listener.
 */
package com.obraro.legendsofraavana.Interfaces

import android.animation.AnimatorListenerAdapter
import android.view.View

interface AnimatorInterface {
    fun resetButtonParam(button: View)
    fun scaleAnimatorHelper(
        view: View,
        durationTime: Long,
        startScale: Float,
        endScale: Float,
        listener: AnimatorListenerAdapter? = null,
        shouldScaleY: Boolean
    )
}
