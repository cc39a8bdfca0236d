/*
 * Gives buttons press feedback: a quick scale-down and scale-back animation plus a temporary tint
 * that reverts after a delay. scaleAnimatorHelper builds each animation and stores it in
 * currentAnimator, whose storage the subclass supplies, and BaseAnimationAdapter clears that field
 * when an animation ends or is cancelled. configureButtonAnimation chains two scale calls through
 * a listener. buttonClickConfigureWithColour disables and recolours the button, schedules the
 * restore on the lifecycle scope and starts the animation.
 */
package com.obraro.legendsofraavana.Interfaces

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.obraro.legendsofraavana.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class FragmentAbstract : Fragment(), AnimatorInterface {
    @SuppressLint("Recycle")
    override fun scaleAnimatorHelper(
        view: View,
        durationTime: Long,
        startScale: Float,
        endScale: Float,
        listener: AnimatorListenerAdapter?,
        shouldScaleY: Boolean
    ) {
        // Each call replaces currentAnimator, so an earlier animation loses its reference here but
        // is not cancelled.
        currentAnimator = AnimatorSet().apply {
            play(ObjectAnimator.ofFloat(view, View.SCALE_X, startScale, endScale)).apply {
                if (shouldScaleY)
                    with(
                        ObjectAnimator.ofFloat(
                            view,
                            View.SCALE_Y,
                            startScale,
                            endScale
                        )
                    )
            }
            duration = durationTime
            interpolator = DecelerateInterpolator()
            // With no listener given, the base adapter clears currentAnimator when this animation
            // finishes.
            if (listener == null)
                addListener(baseAdapter)
            else
                addListener(listener)
            start()
        }
    }

    abstract var currentAnimator: Animator?

    open fun configureButtonAnimation(
        view: View,
        shouldRestart: Boolean = false,
        shouldTurnOnProgress: Boolean = false,
        duration: Long = 50L
    ) {
        // The press runs in two phases: it shrinks from 1 to 0.8, then the end listener grows it
        // back to 1 on both axes. With the default 50 ms per phase, the press takes about 100 ms
        // in total.
        scaleAnimatorHelper(
            view, duration, 1f, 0.8f,
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    scaleAnimatorHelper(
                        view,
                        duration,
                        0.8f, 1f,
                        null,
                        true
                    )
                }

                // On cancel the view is restored in 10 ms instead of the full duration, so it does
                // not stay shrunk.
                override fun onAnimationCancel(animation: Animator) {
                    super.onAnimationCancel(animation)
                    scaleAnimatorHelper(
                        view,
                        10,
                        0.8f, 1f,
                        null,
                        true
                    )
                }
            }
            , true
        )
    }

    /**
     * Shared end and cancel handler that drops the listeners and reference of whatever
     * currentAnimator holds at that moment, which may be a newer animation than the one that
     * ended.
     */
    open inner class BaseAnimationAdapter : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            currentAnimator?.removeAllListeners()
            currentAnimator = null
            super.onAnimationEnd(animation)
        }

        override fun onAnimationCancel(animation: Animator) {
            currentAnimator?.removeAllListeners()
            currentAnimator = null
            super.onAnimationEnd(animation)
        }
    }

    override fun resetButtonParam(button: View) {
        button.isEnabled = true
        button.scaleY = 1.0f
        button.scaleX = 1.0f
    }

    fun resetButtonText(view: TextView, text: String) {
        view.text = text
    }


    val baseAdapter = BaseAnimationAdapter()


    /**
     * The animated value is written into the layout width, so the driving ValueAnimator must
     * produce Int values or the cast throws.
     */
    open fun setUpdateListener(view: View): ValueAnimator.AnimatorUpdateListener =
        ValueAnimator.AnimatorUpdateListener {
            val layoutParam = view.layoutParams
            layoutParam.width = it.animatedValue as Int
            view.layoutParams = layoutParam
        }

    open fun buttonClickConfigureWithColour(
        duration: Long = 50L,
        buttonView: View,
        restColor: Int = R.color.gray_400,
        clickColor: Int = R.color.gold_bright
    ) {
        // The button stays disabled until the delayed restore re-enables it through
        // resetButtonParam, which blocks repeat clicks.
        buttonView.isEnabled = false
        buttonView.backgroundTintList =
            ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), clickColor)
            )
        // The finally block restores the colour, enabled state and scale after the delay, and also
        // when the coroutine is cancelled.
        lifecycleScope.launch {
            try {
                delay(duration)
            } catch (e: Exception) {
                // Swallowed so the button is always restored below
            } finally {
                buttonView.backgroundTintList =
                    ColorStateList.valueOf(
                        ContextCompat.getColor(requireContext(), restColor)
                    )
                resetButtonParam(buttonView)
            }
        }
        // The animation starts at once and runs in parallel with the pending delay, not after it.
        configureButtonAnimation(buttonView)
    }


}
