/*
 * Draws a circular analog pad with a movable knob and turns touch positions into a clamped
 * direction that it writes into the registered GameplayViewModel's analogPadDirection. Touch
 * handling stores the knob position as an offset from the view centre, keeps it within the pad,
 * and calls invalidate so onDraw repaints the knob there. Colours come from styled attributes in
 * init, and the setters push new colours into the paints through invalidatePaintAndMeasurements.
 * Gradients and the boundary path are built on the first draw and then reused. Until a view model
 * is registered, every touch only recentres the knob, and an ON_DESTROY event from an observed
 * lifecycle drops the view model again.
 */
package com.obraro.legendsofraavana.CustomViews

import android.content.Context
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.obraro.legendsofraavana.R
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Analog pad control that reports the knob direction to a [GameplayViewModel].
 */
class AnalogPadView : View, LifecycleEventObserver {
    /**
     * These defaults are used only when the layout gives no matching attribute, because init
     * passes the getters as fallbacks.
     */
    private var _viewColor = Color.BLUE
    private var _viewStrokeColor = Color.GREEN
    private var _innerButtonColor = Color.LTGRAY

    private var _innerButtonName: String? = null

    /**
     * Both diameters are in pixels and are read on every draw and touch, but the inner gradient
     * keeps the radius that was current on its first draw.
     */
    var innerButtonDiameter = 50F
    var outerDiameter = 100F
    private var textWidth = 0f
    private var textHeight = 0f
    /**
     * Both shaders are created once, in the first onDraw, from the size and colours at that
     * moment, and nothing here resets them to null.
     */
    private var rShader: Shader? = null
    private var rOuterShader: Shader? = null

    private var mCamera: Camera? = null
    private var mMatrix: Matrix? = null
    /**
     * The knob's pixel offset from the view centre; (0, 0) draws the knob centred and also means
     * no direction.
     */
    private var xOffset = 0F
    private var yOffset = 0F

    /**
     * While this is null, onTouchEvent treats every touch as blocked and keeps the knob centred.
     */
    private var mViewModel: GameplayViewModel? = null


    // Paint class holds the style and color information about how to draw
    // geometries, text and bitmaps.
    private lateinit var innerPaintFill: Paint
    private lateinit var innerPaintStroke: Paint
    private lateinit var outerPaintFill: Paint
    private lateinit var outerPaintStroke: Paint
    /**
     * The path stays empty until the first onDraw fills it, and from then on the same bars are
     * redrawn.
     */
    private var outerPath = Path()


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

    fun getInnerButtonName(): String? {
        return _innerButtonName
    }
    fun setInnerButtonName(exampleString: String?) {
        _innerButtonName = exampleString
        invalidatePaintAndMeasurements()
    }

    fun getViewColor(): Int {
        return _viewColor
    }
    fun setViewColor(exampleColor: Int) {
        _viewColor = exampleColor
        invalidatePaintAndMeasurements()
    }

    fun getViewStrokecolor(): Int {
        return _viewStrokeColor
    }
    fun setViewStrokecolor(exampleStrokeColor: Int) {
        _viewStrokeColor = exampleStrokeColor
        invalidatePaintAndMeasurements()
    }

    fun getInnerButtonColor(): Int {
        return _innerButtonColor
    }
    fun setInnerButtonColor(exampleStrokeColor: Int) {
        _innerButtonColor = exampleStrokeColor
        invalidatePaintAndMeasurements()
    }

    /**
     * Used as the divisor that turns pixel offsets into the relative direction passed to
     * adjustDirectionCoordinates.
     */
    private val contentWidth: Int
        get() = width - paddingLeft - paddingRight

    private val contentHeight: Int
        get() = height - paddingTop - paddingBottom


    /**
     * The paints must be created before invalidatePaintAndMeasurements runs, because it writes to
     * lateinit paints and would throw if they were not yet set.
     */
    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Load attributes
        val a = context.obtainStyledAttributes(
            attrs, R.styleable.AnalogPadView, defStyle, 0
        )

        _innerButtonName = a.getString(
            R.styleable.AnalogPadView_innerButtonName
        )
        _viewColor = a.getColor(
            R.styleable.AnalogPadView_padColor,
            getViewColor()
        )
        _viewStrokeColor = a.getColor(
            R.styleable.AnalogPadView_padStrokeColor,
            getViewStrokecolor()
        )
        outerDiameter = a.getDimension(
            R.styleable.AnalogPadView_padOuterDiameter,
            outerDiameter
        )
        innerButtonDiameter = a.getDimension(
            R.styleable.AnalogPadView_innerButtonDiameter,
            innerButtonDiameter
        )
        _innerButtonColor = a.getColor(
            R.styleable.AnalogPadView_innerButtonColor,
            getInnerButtonColor()
        )

        // The TypedArray must not be read after recycle, so every attribute is copied into a field
        // above.
        a.recycle()

        innerPaintFill = Paint().apply {
            color = getInnerButtonColor()
            isAntiAlias = true
            strokeWidth = 4F
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.FILL
        }


        outerPaintFill = Paint().apply {
            color = getViewColor()
            isAntiAlias = true
            strokeWidth = 4F
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.FILL
        }

        innerPaintStroke = Paint().apply {
            color = getViewStrokecolor()
            isAntiAlias = true
            strokeWidth = 4F
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
        }

        outerPaintStroke = Paint().apply {
            color = getViewStrokecolor()
            isAntiAlias = true
            strokeWidth = 4F
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
        }
        mCamera = Camera()
        mMatrix = Matrix()

        invalidatePaintAndMeasurements()
        outerPath.reset()
    }

    /**
     * This only copies colours into the paints; once the shaders exist, the fill gradients keep
     * the colours they were built with.
     */
    private fun invalidatePaintAndMeasurements() {
        outerPaintFill.color = getViewColor()
        outerPaintStroke.color = getViewStrokecolor()
        innerPaintStroke.color = getViewStrokecolor()
        innerPaintFill.color = getInnerButtonColor()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (rShader == null) {
            // The gradient is centred on the view, not on the knob, so the knob's shading shifts
            // as it moves, and REPEAT repeats the ramp beyond its radius.
            rShader = RadialGradient(
                width / 2F,
                height / 2F,
                innerButtonDiameter,
                getInnerButtonColor(),
                getViewStrokecolor(),
                Shader.TileMode.REPEAT
            )

            innerPaintFill.setShader(rShader)

        }
        if (rOuterShader == null) {
            rOuterShader = RadialGradient(
                width / 2F,
                height / 2F,
                width.toFloat(),
                getViewColor(),
                getViewStrokecolor(),
                Shader.TileMode.REPEAT
            )
            outerPaintFill.setShader(rOuterShader)
        }

        // The pad outline is drawn first so the inset fill and the knob paint over it.
        canvas.drawCircle(
            width / 2F,
            height / 2F,
            outerDiameter / 2F,
            outerPaintStroke
        )
        // Each bar starts at one edge and runs a fifth of the way in, one stroke width thick and
        // centred on an axis; with width 200 and stroke 4, the left bar spans x 0 to 40.
        if (outerPath.isEmpty) {
            // ------------- LEFT BOUNDARY -------------
            outerPath.addRoundRect(
                0f,
                (height - outerPaintStroke.strokeWidth) / 2F,
                width / 5F,
                (height + outerPaintStroke.strokeWidth) / 2F,
                1f,
                1f,
                Path.Direction.CW
            )

            // ------------- RIGHT BOUNDARY -------------
            outerPath.addRoundRect(
                width - width / 5F,
                (height - outerPaintStroke.strokeWidth) / 2F,
                width.toFloat(),
                (height + outerPaintStroke.strokeWidth) / 2F,
                1f,
                1f,
                Path.Direction.CW
            )
            // ------------- TOP BOUNDARY -------------
            outerPath.addRoundRect(
                (width - outerPaintStroke.strokeWidth) / 2F,
                0f,
                (width + outerPaintStroke.strokeWidth) / 2F,
                height / 5F,
                1f,
                1f,
                Path.Direction.CW
            )

            // ------------- BOTTOM BOUNDARY -------------
            outerPath.addRoundRect(
                (width - outerPaintStroke.strokeWidth) / 2F,
                height - height / 5F,
                (width + outerPaintStroke.strokeWidth) / 2F,
                height.toFloat(),
                1f,
                1f,
                Path.Direction.CW
            )
        }

        canvas.drawPath(outerPath, outerPaintStroke)

        // The fill is inset by one stroke width so the outline stays visible around it.
        canvas.drawCircle(
            width / 2F,
            height / 2F,
            (outerDiameter / 2F) - outerPaintStroke.strokeWidth,
            outerPaintFill
        )


        // The knob follows the stored offset; its fill below is inset by the stroke width, like
        // the pad.
        canvas.drawCircle(
            width / 2F + xOffset,
            height / 2F + yOffset,
            innerButtonDiameter / 2F,
            innerPaintStroke
        )
        canvas.drawCircle(
            width / 2F + xOffset,
            height / 2F + yOffset,
            (innerButtonDiameter / 2F) - innerPaintStroke.strokeWidth,
            innerPaintFill
        )

    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        super.onTouchEvent(event)
        // The check `?.value != false` passes when the view model is missing, when either LiveData
        // value is null, or when it is true, so the knob moves only when both flags are exactly
        // false.
        if (visibility != View.VISIBLE
                || mViewModel?.isPlayerDeadLiveData?.value != false
                || mViewModel?.levelCompletedTransitionInProgress?.value != false) {
            xOffset = 0f
            yOffset = 0f
            mViewModel?.analogPadDirection?.let {
                it.x = 0f
                it.y = 0f
            }
            performClick()
            invalidate()
            return true
        }
        // The touch point is measured from the view centre, the same origin the knob offset uses.
        val normalizedX = event!!.x - width / 2F
        val normalizedY = event.y - height / 2F
        val startX: Float = 0f
        val startY: Float = 0f

        when (event.action) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_MOVE -> {
                val distance = sqrt(
                        (normalizedX).pow(2) + (normalizedY).pow(2)
                )
                Pair(startX, startY)
                // Inside the free zone the knob follows the finger exactly; with outer 100 and
                // inner 50, this covers any distance up to 25 pixels.
                if (distance <= (outerDiameter / 2) - (innerButtonDiameter / 2)) {
                    xOffset = normalizedX
                    yOffset = normalizedY

                    mViewModel?.analogPadDirection?.let {
                        // Dividing by the content size makes the offset relative, and the adjust
                        // step flips y so that up is positive; with yOffset -25 and contentHeight
                        // 200, y becomes 0.125.
                        val (x, y) = adjustDirectionCoordinates(
                            xOffset / contentWidth,
                            yOffset / contentHeight
                        )
                        it.x = x
                        it.y = y
                    }
                } else if (distance <= outerDiameter + innerButtonDiameter) {
                    // Keep the knob on the edge of the pad in the touch direction.
                    val length = (outerDiameter - innerButtonDiameter)
                    // The touch vector is scaled to length (outer - inner) / 2; with outer 100,
                    // inner 50 and a touch at (60, 0), xOffset is 50 * 60 / 120 = 25, so the knob
                    // rests on the edge.
                    xOffset = length * (normalizedX) / (2 * (distance))
                    yOffset = length * (normalizedY) / (2 * (distance))

                    mViewModel?.analogPadDirection?.let {
                        val (x, y) = adjustDirectionCoordinates(
                            xOffset / contentWidth,
                            yOffset / contentHeight
                        )
                        it.x = x
                        it.y = y
                    }
                } else {
                    // Touches more than outer + inner pixels from the centre (150 in the example
                    // above) recentre the knob and clear the direction.
                    xOffset = 0f
                    yOffset = 0f
                    mViewModel?.analogPadDirection?.let {
                        it.x = 0f
                        it.y = 0f
                    }
                }
                invalidate()
                return true
            }
            // Lifting the finger or having the gesture cancelled recentres the knob and zeroes the
            // direction, so movement stops.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Return the Offset to actual position i.e., (0,0); only a lift is a click.
                xOffset = 0f
                yOffset = 0f
                mViewModel?.analogPadDirection?.let {
                    it.x = 0f
                    it.y = 0f
                }
                // A cancelled gesture is not reported as a click.
                if (event.action == MotionEvent.ACTION_UP) performClick()
                invalidate()
                return true
            }
        }
        // Other actions leave the knob where it is.
        return true
    }


    /**
     * The touch paths call this so that click listeners and accessibility click handling run
     * through View.performClick.
     */
    override fun performClick(): Boolean {
        return super.performClick()
    }

    /**
     * Register given [GameplayViewModel] if [mViewModel] is null.
     *
     * @param viewModel [GameplayViewModel] object to be registered.
     */
    fun registerViewModel(viewModel: GameplayViewModel) {
        // The first registration wins; to switch view models, call unregisterViewModel first.
        if (mViewModel == null) {
            mViewModel = viewModel
        }
    }

    /**
     * Unregister [mViewModel] if it has been registered.
     */
    fun unregisterViewModel() {
        // After this, touches are ignored as described in onTouchEvent until a view model is
        // registered again.
        mViewModel = null
    }

    /**
     * Clamp the relative knob offsets to the range -1 to +1, flipping the y-axis.
     *
     * @param x_coordinate relative x-offset of the knob.
     * @param y_coordinate relative y-offset of the knob.
     */
    fun adjustDirectionCoordinates(x_coordinate: Float, y_coordinate: Float): Pair<Float, Float> {
        // Only y is negated before clamping, and x is clamped from its raw value; for example,
        // (1.5, 0.3) becomes (1, -0.3).
        var xtemp = x_coordinate
        var ytemp = -y_coordinate
        if (!(-1f <= x_coordinate && x_coordinate <= 1f)) {
            xtemp = if (x_coordinate > 1f) {
                1f
            } else -1f    // x_coordinate < -1f.
        }
        if (!(-1f <= ytemp && ytemp <= 1f)) {
            ytemp = if (ytemp > 1f) {
                1f
            } else -1f    // ytemp < -1f.
        }
        return Pair(xtemp, ytemp)
    }

    /**
     * Called when the state of the observed `Lifecycle` has changed.
     *
     * @param source The source of the event.
     * @param event The event.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Only ON_DESTROY does anything here, and it releases the view model; all other events are
        // ignored.
        when(event) {
            Lifecycle.Event.ON_DESTROY -> {
                unregisterViewModel()
            }
            else -> {

            }
        }
    }

}
