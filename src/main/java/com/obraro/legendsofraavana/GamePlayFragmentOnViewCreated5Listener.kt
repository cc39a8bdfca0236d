package com.obraro.legendsofraavana

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

import androidx.lifecycle.lifecycleScope

import com.obraro.legendsofraavana.Interfaces.AnimatorInterface

import kotlinx.coroutines.launch

/**
 * Restores the armour button after its press animation. The fragment must implement
 * AnimatorInterface, or the casts throw.
 */
class GamePlayFragmentOnViewCreated5Listener(
    private val fragment: GamePlayFragment,
    private val buttonView: View
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        // Use lifecycleScope to schedule a small cleanup delay.
        fragment.lifecycleScope.launch {
            // Delegate to top-level delay cleanup function
            armourAnimationEnd(fragment, buttonView)
        }

        (fragment as AnimatorInterface).scaleAnimatorHelper(
            buttonView,
            50L,
            0.8f,
            1.0f,
            shouldScaleY = true
        )
    }

    override fun onAnimationCancel(animation: Animator) {
        super.onAnimationCancel(animation)

        // In case of cancel, reset to armour state on UI and reflect into config
        fragment.binding.playerArmourButton.isEnabled = true
        // Call top-level helper to apply armour state
        applyArmourState(fragment, buttonView)
        (fragment as AnimatorInterface).scaleAnimatorHelper(
            buttonView,
            10L,
            0.8f,
            1.0f,
            shouldScaleY = true
        )
    }
}
