/*
 * Draws an armour drawable enlarged about the content centre, then a translucent fill that rises
 * from the bottom to levelHeightBasedOnHealth, clipped to a circle, and finally the armour
 * quantity as centred text. Property setters write their backing fields and then either redraw or
 * rebuild the paints. init reads the XML attributes into those backing fields before it creates
 * textPaint and outerPaintFill, which the helper methods need. healthToLevel turns a health value
 * into a pixel level that callers can assign to levelHeightBasedOnHealth. On ON_DESTROY the
 * coroutine scope is cancelled and the view model and scope are unregistered.
 */
package com.obraro.legendsofraavana.CustomViews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.obraro.legendsofraavana.R
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.CustomViews.CustomViewInterface

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren

class ArmourView : View, LifecycleEventObserver, CustomViewInterface {

    companion object {
        /**
         * Applied after the fit-inside scale, so the armour image is drawn 1.8 times larger than
         * the content area allows and spills past it.
         */
        val centreInsideArmourImageScale = 1.80f
    }

    override var vlifecycleScope: CoroutineScope? = null

    override var mViewModel: GameplayViewModel? = null

    private var _armourQuantity: Int = 0
    var armourQuantity: Int?
        get() = _armourQuantity
        set(value) {
            // Assigning null throws here because of the non-null assertion.
            _armourQuantity = value!!
            invalidate()
        }

    private var _quantityTextSize: Float = 0f
    var quantityTextSize: Float?
        get() = _quantityTextSize
        set(value) {
            _quantityTextSize = value!!
            invalidateTextPaintAndMeasurements()
        }

    /**
     * The gold default is also the fallback that init passes, through the getter, when ButtonColor
     * is absent.
     */
    private var _buttonColor: Int = resources.getColor(R.color.gold, null)
    var buttonColor: Int
        get() = _buttonColor
        set(value) {
            _buttonColor = value
            invalidateButtonPaintAndMeasure()
        }

    private var _buttonDiameter: Float = 0f
    var buttonDiameter: Float
        get() = _buttonDiameter
        set(value) {
            _buttonDiameter = value
            invalidateButtonPaintAndMeasure()
        }

    var armourImage: Drawable? = null

    private lateinit var textPaint: TextPaint
    private lateinit var outerPaintFill: Paint
    private var textWidth: Float = _quantityTextSize
    private var textHeight: Float = textWidth
    /**
     * Computed while width and height are still 0, so it starts out as minus the padding; onDraw
     * recomputes both values before each draw.
     */
    private var contentWidth = width - paddingLeft - paddingRight
    private var contentHeight = height - paddingTop - paddingBottom
    private val arcBoundsRect = RectF()
    private val path = Path()
    private val canvasClippingPath = Path()
    private var rShader: Shader? = null
    /**
     * Pixel height of the fill, measured up from the bottom of the view.
     */
    var levelHeightBasedOnHealth = 0f
       set(value){
            field = value
            invalidate()
       }
    private val armourHealthFillColour = resources.getColor(R.color.gold_bright,null)

    /**
     * Uses the current view height, so it returns 0 before layout. With a height of 400, health
     * 250 gives 200, negative health gives 0 and health above 500 gives 400.
     */
    fun healthToLevel(health:Float):Float{
        val level = if(0f<=health && health<=500f){
            (health/(500f))*height
        }else if(health<0f){
            0f
        }else{
            height.toFloat()
        }
        return level
    }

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

    /**
     * The paints must be created before invalidateTextPaintAndMeasurements runs, because that
     * method dereferences the lateinit textPaint.
     */
    private fun init(attrs: AttributeSet?, defStyle: Int) {
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.ArmourView, defStyle, 0
        )

        // Backing fields are set directly so no setter side effects run before the paints exist
        _armourQuantity = typedArray.getInt(
            R.styleable.ArmourView_ArmourQuantity,
            0
        )

        _quantityTextSize = typedArray.getDimension(
            R.styleable.ArmourView_QuantityTextSize,
            0f
        )

        _buttonColor = typedArray.getColor(
            R.styleable.ArmourView_ButtonColor,
            buttonColor
        )

        _buttonDiameter = typedArray.getDimension(
            R.styleable.ArmourView_ButtonDiameter,
            buttonDiameter
        )

        if (typedArray.hasValue(R.styleable.ArmourView_ArmourImage)) {
            armourImage = typedArray.getDrawable(R.styleable.ArmourView_ArmourImage)
            // Setting the callback lets the drawable's invalidations redraw this view;
            // verifyDrawable accepts it for the same reason.
            armourImage?.callback = this
        }
        typedArray.recycle()

        // Set up a default TextPaint object
        textPaint = TextPaint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            textAlign = Paint.Align.LEFT
        }

        outerPaintFill = Paint().apply {
            color = armourHealthFillColour
            isAntiAlias = true
            // contentWidth is still non-positive at this point; invalidateButtonPaintAndMeasure
            // later replaces this paint.
            strokeWidth = contentWidth / 5f
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.BUTT
            style = Paint.Style.FILL_AND_STROKE
        }

        invalidateTextPaintAndMeasurements()
    }

    private fun invalidateTextPaintAndMeasurements() {
        textPaint.let {
            it.textSize = quantityTextSize!!
            it.color = Color.WHITE
            textWidth = it.measureText(armourQuantity.toString())
            // Only the font's bottom metric is kept, and onDraw uses it to lower the baseline.
            textHeight = it.fontMetrics.bottom
        }
    }

    private fun invalidateButtonPaintAndMeasure() {
        // The gradient is built only after layout; before that rShader stays at its previous
        // value, which is null at first.
        if (width != 0 && height != 0) {
            rShader = RadialGradient(
                width / 2f, height / 2f, width / 5f,
                buttonColor, armourHealthFillColour, Shader.TileMode.REPEAT
            )
        }

        outerPaintFill = Paint().apply {
            color = armourHealthFillColour
            isAntiAlias = true
            strokeWidth = contentWidth / 10f
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.BUTT
            style = Paint.Style.FILL_AND_STROKE
            shader = rShader
        }
        // Emptying the clip path makes onDraw rebuild the circle from the current size.
        canvasClippingPath.reset()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        contentWidth = width - paddingLeft - paddingRight
        contentHeight = height - paddingTop - paddingBottom

        armourImage?.let { armour ->
            val scale =
                min(
                    contentWidth / armour.intrinsicWidth.toFloat(),
                    contentHeight / armour.intrinsicHeight.toFloat()
                ) * centreInsideArmourImageScale
            val scaledWidth = armour.intrinsicWidth * scale
            val scaledHeight = armour.intrinsicHeight * scale
            // For example, with a content width of 100 and a 50-wide image, scale = 2 × 1.8 = 3.6,
            // so the scaled width is 180 and left is -40, which centres the image across the
            // overflow.
            val left = ((contentWidth - scaledWidth) / 2).toInt()
            val top = ((contentHeight - scaledHeight) / 2).toInt()
            armour.setBounds(
                paddingLeft + left, paddingTop + top,
                paddingLeft + left + scaledWidth.toInt(), paddingTop + top + scaledHeight.toInt()
            )
            armour.draw(canvas)
        }

        // These locals shadow the view's size; here height excludes paddingBottom and sets the
        // clip radius.
        val height = height.toFloat() - paddingBottom.toFloat()
        val width = width.toFloat() - paddingRight.toFloat()

        arcBoundsRect.apply {
            bottom = this@ArmourView.height.toFloat()
            left = 0f
            right = this@ArmourView.width.toFloat()
            // With a height of 400, a level of 200 and paddingTop 0, top is 200, so the rectangle
            // covers the lower half of the view.
            top = paddingTop.toFloat() + (this@ArmourView.height - this@ArmourView.levelHeightBasedOnHealth)
        }

        path.reset()

        // The circle is built only once, until it is reset; it is centred on the view and its
        // radius is half of height minus paddingBottom.
        if(canvasClippingPath.isEmpty) {
            canvasClippingPath.apply {
                addCircle(this@ArmourView.width / 2f, this@ArmourView.height / 2f, height / 2f, Path.Direction.CW)
                close()
            }
        }

        path.addRect(arcBoundsRect, Path.Direction.CCW)

        // An alpha of 150 out of 255 lets the armour image show through the fill.
        outerPaintFill.alpha = 150

        // The clip stays in force for the rest of onDraw, so the quantity text is limited to the
        // circle as well.
        canvas.clipPath(canvasClippingPath)

        canvas.drawPath(path, outerPaintFill)

        //Draw text
        armourQuantity?.let { valueText ->
            textWidth = textPaint.measureText(armourQuantity.toString())
            // The x offset centres the measured text within the content width; the baseline sits
            // at half the view height plus half the font's bottom metric.
            canvas.drawText(
                valueText.toString(),
                paddingLeft + (contentWidth - textWidth) / 2f,
                paddingTop + (this.height + textHeight) / 2f,
                textPaint
            )
        }
    }

    override fun verifyDrawable(who: Drawable): Boolean {
        return who === armourImage || super.verifyDrawable(who)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_DESTROY -> {
                // Children are cancelled first, and then the scope itself is cancelled, before the
                // references are dropped.
                vlifecycleScope?.coroutineContext?.cancelChildren()
                vlifecycleScope?.cancel()
                unregisterViewModel()
                unregisterLifeCycleScope()
            }
            else -> Unit
        }
    }
}
