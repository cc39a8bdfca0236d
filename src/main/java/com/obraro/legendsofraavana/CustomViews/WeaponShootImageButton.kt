/*
 * A game shoot button that draws a circular charge arc for charged shoot types and reports presses
 * to a shared GameplayViewModel. A touch down records the press time, claims the view model's
 * shoot type if none is set, and starts a charge for non-simple types by nudging vfxLoadingTimer
 * below its start value. onDraw then lowers the timer on every frame and redraws until it reaches
 * zero, when redrawOnUpEventHelper fires a click and resets the timer. Touches do nothing until
 * registerViewModel is called, and a lifecycle ON_DESTROY cancels the registered scope and drops
 * both references.
 */
package com.obraro.legendsofraavana.CustomViews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import com.obraro.legendsofraavana.R
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import java.util.Date
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WeaponShootImageButton : AppCompatImageButton, LifecycleEventObserver {

    /**
     * Integer code compared against ShootType.type, read from the shootType XML attribute.
     */
    var shootType = 0

    var lifecycleScope: CoroutineScope? = null

    var mViewModel: GameplayViewModel? = null
    private lateinit var outerPaintFill: Paint
    private var rShader: Shader? = null
    private var _viewFillColor: Int = Color.BLUE
    var viewFillColor: Int
        get() = _viewFillColor
        set(value) {
            _viewFillColor = value
            invalidatePaintAndMeasurements()
        }

    val arcBoundsRect = RectF()
    /**
     * Equals VFX_LOADING_TIMER_IN_SECONDS while idle; any lower value means a charge is running.
     */
    var vfxLoadingTimer = VFX_LOADING_TIMER_IN_SECONDS
    /**
     * Milliseconds, compared against differences of Date().time.
     */
    val DEBOUNCING_INTERVAL = 50L

    constructor(context: Context) : super(context) {
        debouncingButtonDownTime = Date().time
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        debouncingButtonDownTime = Date().time
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
            context,
            attrs,
            defStyle
    ) {
        debouncingButtonDownTime = Date().time
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.WeaponShootImageButton, defStyle, 0)

        // Writes the backing field so the setter is skipped and no radial gradient is built while
        // the width is still zero.
        _viewFillColor = typedArray.getColor(
                R.styleable.WeaponShootImageButton_fillColor,
                viewFillColor
        )

        shootType = typedArray.getInt(R.styleable.WeaponShootImageButton_shootType, shootType)

        typedArray.recycle()
        outerPaintFill = Paint().apply {
            color = viewFillColor
            isAntiAlias = true
            // contentWidth is usually zero during construction, so onDraw sets the real stroke
            // width.
            strokeWidth = contentWidth / 5f
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.BUTT
            style = Paint.Style.STROKE
        }
    }

    private fun invalidatePaintAndMeasurements() {

        // The gradient runs from blue at the centre to viewFillColor at radius width/2 and repeats
        // beyond that radius.
        rShader = RadialGradient(width / 2f, height / 2f, width / 2f, Color.BLUE, viewFillColor, Shader.TileMode.REPEAT)
        outerPaintFill = Paint().apply {
            color = viewFillColor
            isAntiAlias = true
            strokeWidth = contentWidth / 10f
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.BUTT
            style = Paint.Style.STROKE
            shader = rShader
        }
    }

    private val contentWidth: Int
        get() = width - paddingLeft - paddingRight

    private val contentHeight: Int
        get() = height - paddingTop - paddingBottom

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Recomputed on every draw because the size is only known after layout. For example, a
        // content width of 100 gives a stroke of 10 and an inset of about 6.67.
        outerPaintFill.strokeWidth = contentWidth / 10f

        // The inset of stroke/1.5 keeps the thick arc inside the view.
        arcBoundsRect.left = outerPaintFill.strokeWidth / 1.5f
        arcBoundsRect.right = contentWidth.toFloat() - outerPaintFill.strokeWidth / 1.5f
        arcBoundsRect.top = outerPaintFill.strokeWidth / 1.5f
        arcBoundsRect.bottom = contentHeight.toFloat() - outerPaintFill.strokeWidth / 1.5f

        if (shootType != ShootType.SimpleShoot.type && vfxLoadingTimer != VFX_LOADING_TIMER_IN_SECONDS) {
            // The sweep grows as the timer falls. At a timer of 1.25 it is (1 - 0.5) * 360 = 180
            // degrees, drawn clockwise from 270 (the top).
            val sweepAngle = (1 - (vfxLoadingTimer / VFX_LOADING_TIMER_IN_SECONDS)) * 360
            canvas.drawArc(arcBoundsRect, 270f, sweepAngle, false, outerPaintFill)
        }
        // When the charge completes, the button fires and resets, which also stops the redraw loop
        // below.
        if (vfxLoadingTimer <= 0f) {
            redrawOnUpEventHelper()
        }

        if (vfxLoadingTimer != VFX_LOADING_TIMER_IN_SECONDS) {
            // The timer drops once per draw, not per second, so a full charge takes about 167
            // frames.
            vfxLoadingTimer -= 0.015f
            invalidate()
        }
    }

    var debouncingButtonDownTime: Long

    fun redrawOnUpEventHelper() {
        // Dims the button, fires a click, restores the gray tint and resets the timer to idle.
        alpha = 0.45f
        performClick()
        background.setTint(resources.getColor(R.color.gray_400, null))
        vfxLoadingTimer = VFX_LOADING_TIMER_IN_SECONDS
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        super.onTouchEvent(event)
        // Touches are handled only while visible, with the player alive and no level transition in
        // progress. The method returns true either way so later events keep arriving.
        if (visibility == VISIBLE && mViewModel?.isPlayerDeadLiveData?.value == false && mViewModel?.levelCompletedTransitionInProgress?.value == false) {
            when (event!!.action) {
                MotionEvent.ACTION_DOWN -> {
                    debouncingButtonDownTime = Date().time
                    // A charge that is already running is not restarted by another press.
                    if (vfxLoadingTimer == VFX_LOADING_TIMER_IN_SECONDS) {
                        mViewModel?.apply {
                            alpha = 0.9f
                            if (shootType == ShootType.NONE) {
                                shootButtonDownDetected = true
                                this.shootType = ShootType.getShootTypefromNumber(this@WeaponShootImageButton.shootType)
                            }
                            if (this.shootType != ShootType.SimpleShoot) {
                                if (this.shootType.type == this@WeaponShootImageButton.shootType) {
                                    // A tiny step off the start value is enough for onDraw to
                                    // treat the button as charging.
                                    vfxLoadingTimer -= 0.001f
                                    invalidate()
                                }
                            } else {
                                // A simple shot tints gold while it is held.
                                background.setTint(resources.getColor(R.color.gold, null))
                            }
                        }
                    }
                    mViewModel?.apply {
                        shouldCrossHairScale = true
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    alpha = 0.45f
                    // A 20 ms press, for example, schedules the release 30 ms later.
                    val timeSincePressed = Date().time - debouncingButtonDownTime
                    mViewModel?.apply {
                        if (timeSincePressed > DEBOUNCING_INTERVAL) {
                            shootButtonDownDetected = false
                        } else {
                            // Keep the shot held for at least the debouncing interval before releasing it
                            viewModelScope.launch {
                                try {
                                    delay(DEBOUNCING_INTERVAL - timeSincePressed)
                                } catch (e: CancellationException) {
                                } finally {
                                    // Runs even when the delay is cancelled, so the held state is
                                    // always cleared.
                                    shootButtonDownDetected = false
                                }
                            }
                        }
                    }
                    if (event.action == MotionEvent.ACTION_UP) performClick()
                    // A button that is still charging keeps its tint until redrawOnUpEventHelper
                    // restores it.
                    if (shootType == ShootType.SimpleShoot.type || vfxLoadingTimer == VFX_LOADING_TIMER_IN_SECONDS) {
                        background.setTint(resources.getColor(R.color.gray_400, null))
                    }
                }
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when(event) {
            Lifecycle.Event.ON_DESTROY -> {
                // Children are cancelled before the scope itself, and then both references are
                // dropped.
                lifecycleScope?.coroutineContext?.cancelChildren()
                lifecycleScope?.cancel()
                unregisterViewModel()
                unregisterLifeCycleScope()
            }
            else -> {}
        }
    }

    fun registerViewModel(viewModel: GameplayViewModel) {
        // The first registration is kept, and later calls are ignored until unregisterViewModel
        // runs.
        if (mViewModel == null) {
            mViewModel = viewModel
        }
    }

    fun unregisterViewModel() {
        mViewModel = null
    }

    fun registerLifeCycleScope(scope: CoroutineScope) {
        lifecycleScope = scope
    }

    fun unregisterLifeCycleScope() {
        lifecycleScope = null
    }

    companion object {
        /**
         * Idle value of vfxLoadingTimer and the denominator of the sweep fraction.
         */
        private const val VFX_LOADING_TIMER_IN_SECONDS = 2.5f
    }

}
