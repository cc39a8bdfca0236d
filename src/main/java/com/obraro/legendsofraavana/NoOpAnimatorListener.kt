/*
 * Animator listener whose end and cancel callbacks only pass through to the base adapter and add
 * no behaviour.
 */
package com.obraro.legendsofraavana

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class NoOpAnimatorListener : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
    }
    override fun onAnimationCancel(animation: Animator) {
        super.onAnimationCancel(animation)
    }
}
