/*
 * When the weapon list animation ends, hides the list if it was open and then flips the fragment's
 * open flag, so each finished animation toggles the state.
 */
package com.obraro.legendsofraavana

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class WeaponListAnimatorListener(private val fragment: GamePlayFragment) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Hide recyclerView after animation ends
        super.onAnimationEnd(animation)
        if(fragment.isRecyclerViewOpen){
            fragment.binding.weaponListRecyclerView.visibility = View.GONE
        }
        // The flag is flipped after the check, so the list is hidden only after a closing
        // animation.
        fragment.isRecyclerViewOpen = !fragment.isRecyclerViewOpen
    }
    override fun onAnimationCancel(animation: Animator) {
        super.onAnimationCancel(animation)
    }
}
