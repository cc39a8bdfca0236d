/*
 * Image button that sets the gameplay model's jump flag when pressed and tints itself while held.
 * Touches count only while the view is visible, a model is registered, the player is alive with
 * health above zero and no level transition is running. Otherwise they are consumed through
 * performClick. It forgets its model on ON_DESTROY.
 */
package com.obraro.legendsofraavana.CustomViews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.obraro.legendsofraavana.R
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel

class JumpButtonForTouch : AppCompatImageButton, LifecycleEventObserver {

    private var vModel: GameplayViewModel? = null
    private var _viewColor = Color.LTGRAY

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Load attributes
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.JumpButtonForTouch, defStyle, 0
        )
        // Pressed tint, taken from the clickColor attribute or, when that is unset, from the gold
        // colour.
        _viewColor = typedArray.getColor(
            R.styleable.JumpButtonForTouch_clickColor,
            resources.getColor(R.color.gold, null)
        )

        typedArray.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }


    /**
     * super handles the event first. A missing model gives health 0, and the != false checks treat
     * a missing model or a null LiveData value as blocking, so such touches are consumed without a
     * jump.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        super.onTouchEvent(event)
        val playerHealth = vModel?.currentHealthScore?.value ?: 0

        if (visibility != View.VISIBLE
            || vModel?.isPlayerDeadLiveData?.value != false
            || playerHealth <= 0
            || vModel?.levelCompletedTransitionInProgress?.value != false || event == null
        ) {
            performClick()
            return true
        }


        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Only the press sets the flag. The release restores the grey tint without
                // clearing it, and other actions such as MOVE or CANCEL fall through and return
                // false.
                vModel?.playerJumpButtonDown = true
                background.setTint(_viewColor)
                return true
            }

            MotionEvent.ACTION_UP -> {
                background.setTint(resources.getColor(R.color.gray_400, null))
                return true
            }
        }
        return false
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    /**
     * Replaces any model already held, unlike HealthBarMain, which keeps the first.
     */
    fun registerViewModel(viewModel: GameplayViewModel) {
        this.vModel = viewModel
    }

    fun unregisterViewModel() {
        vModel = null
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_DESTROY -> unregisterViewModel()

            else -> {}
        }
    }
}
