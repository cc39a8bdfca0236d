/*
 * Listens to the player mount button animation. When the animation ends, it launches
 * mountAnimationEnd in the fragment's lifecycleScope and scales the view from 0.8 to 1.0 with
 * durationTime 150. When the animation is cancelled, it re-enables the button, tints the view
 * gold, and scales it back with durationTime 10.
 */
package com.obraro.legendsofraavana

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.obraro.legendsofraavana.Interfaces.AnimatorInterface
import kotlinx.coroutines.launch

class PlayerMountButtonAnimatorListener(private val gamePlayFragment: GamePlayFragment, private val playerMountAnimationImageView : View) : AnimatorListenerAdapter()
{
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        // Launched in lifecycleScope, so this work is cancelled if the fragment's lifecycle is
        // destroyed before it finishes.
        gamePlayFragment.lifecycleScope.launch {
            mountAnimationEnd(gamePlayFragment,playerMountAnimationImageView)
        }
        val animatorInterface : AnimatorInterface = gamePlayFragment
        animatorInterface.scaleAnimatorHelper(
            view = playerMountAnimationImageView,
            durationTime = 150,
            startScale =  0.8f,
            endScale = 1.0f,
            shouldScaleY = true
        )
    }

    override fun onAnimationCancel(animation: Animator) {
        super.onAnimationCancel(animation)

        // Cancel re-enables the button here, while the end path leaves that to mountAnimationEnd
        // or the fragment.
        gamePlayFragment.binding.playerMountButton.isEnabled = true
        playerMountAnimationImageView.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(gamePlayFragment.requireContext(), R.color.gold_bright))
        val animatorInterface : AnimatorInterface = gamePlayFragment
        animatorInterface.scaleAnimatorHelper(
            view = playerMountAnimationImageView,
            durationTime = 10,
            startScale =  0.8f,
            endScale = 1.0f,
            shouldScaleY = true
        )
    }
}
