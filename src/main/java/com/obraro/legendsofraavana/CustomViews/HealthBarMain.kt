/*
 * Draws a two-sided health display, with a boss bar left of centre and a player bar right of it,
 * each anchored near the middle and shortening toward it as health falls. Each onDraw with a
 * registered GameplayViewModel reads both scores, clamps them to 0..100, and lays out the bars,
 * their labels and a slanted backing shape that turns red at 10 or below. Setters and styled
 * attributes supply colours, sizes and the boss name, and the text setters re-measure the label.
 * As a LifecycleEventObserver it drops the model on ON_DESTROY, after which only the optional
 * player icon is drawn.
 */
package com.obraro.legendsofraavana.CustomViews

import android.content.Context
import android.graphics.Canvas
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
import kotlinx.coroutines.CoroutineScope

class HealthBarMain : View, LifecycleEventObserver {

    /**
     * Created in init, which every constructor calls, so invalidateTextPaintAndMeasurements can
     * rely on it from any setter.
     */
    private lateinit var textPaint: TextPaint


    private lateinit var barPaintFill: Paint
    private lateinit var barOuterFill: Paint
    /**
     * Null until the first onDraw, which builds the gradient from the view size at that moment and
     * keeps it; later size changes do not rebuild it.
     */
    private var barShader: Shader? = null

    private var vModel: GameplayViewModel? = null
    private var lifecycleScope: CoroutineScope? = null

    /**
     * Loaded from resources at construction and then used as the fallbacks when init reads the
     * styled attributes.
     */
    private var _backGroundColor: Int = resources.getColor(R.color.gold_light, null)
    private var _barColor: Int = resources.getColor(R.color.gold_bright, null)
    private var playerBarColor: Int = resources.getColor(R.color.gold_bright, null)
    private var _barLengthEachSide = 70f
    private var _barHeight = 20f
    private var playerIcon: Drawable? = null
    private var bossIcon: Drawable? = null
    /**
     * Set in invalidateTextPaintAndMeasurements; onDraw subtracts textWidth so the boss label ends
     * short of the bar's inner edge.
     */
    private var textWidth: Float = 10f
    private var textHeight: Float = 10f

    private var _bossName: String? = null
    private var _bossTextSize: Float = 10f
    private var _bossTextColor: Int = resources.getColor(R.color.white, null)

    /**
     * Overwritten from the model on each draw that has one, then clamped to 0..100.
     */
    private var _healthPlayer: Float = 100f
    private var _healthBoss: Float = 100f
    /**
     * Reused on every draw: the path is reset and the rect fields overwritten before each bar or
     * shape, so onDraw allocates neither.
     */
    private val backGroundRect = Path()
    private val playerAndBossHealthBarRect = RectF()

    private var barLightGradientColor = resources.getColor(R.color.gold, null)
    /**
     * Backing shape colours for the boss side and the player side when their health is above 10.
     */
    private var barLeftBottomColor = resources.getColor(R.color.blue_transparent, null)
    private var barRightBottomColor = resources.getColor(R.color.green_transparent, null)


    fun getVModel() = vModel

    /**
     * Replaces any model unconditionally, unlike registerViewModel, which keeps the first one.
     */
    fun setVModel(vModel: GameplayViewModel?) {
        this.vModel = vModel
    }

    private val contentWidth: Int
        get() = width - paddingLeft - paddingRight

    private val contentHeight: Int
        get() = height - paddingTop - paddingBottom

    fun getLifecycleScope(): CoroutineScope? {
        return lifecycleScope
    }

    fun setLifecycleScope(lifecycleScope: CoroutineScope?) {
        this.lifecycleScope = lifecycleScope
    }

    fun getBossName(): String? {
        return _bossName
    }

    /**
     * Re-measures the label so the next draw aligns the new text; this setter does not request a
     * redraw.
     */
    fun setBossName(value: String?) {
        _bossName = value
        invalidateTextPaintAndMeasurements()
    }


    fun getBackGroundColor(): Int {
        return _backGroundColor
    }

    fun setBackGroundColor(value: Int) {
        _backGroundColor = value
    }

    fun getBarColor(): Int {
        return _barColor
    }

    fun setBarColor(value: Int) {
        _barColor = value
    }


    fun getBarLengthEachSide(): Float {
        return _barLengthEachSide
    }

    fun setBarLengthEachSide(value: Float) {
        _barLengthEachSide = value
    }

    fun getBarHeight(): Float {
        return _barHeight
    }

    fun setBarHeight(value: Float) {
        _barHeight = value
    }

    fun getBossTextSize(): Float {
        return _bossTextSize
    }

    fun setBossTextSize(value: Float) {
        _bossTextSize = value
        invalidateTextPaintAndMeasurements()
    }

    fun getBossTextColor(): Int {
        return _bossTextColor
    }

    fun setBossTextColor(value: Int) {
        _bossTextColor = value
        invalidateTextPaintAndMeasurements()
    }

    fun getBossIcon(): Drawable? {
        return bossIcon
    }

    fun setBossIcon(bossIcon: Drawable?) {
        this.bossIcon = bossIcon
    }

    fun getPlayerIcon(): Drawable? {
        return playerIcon
    }

    fun setPlayerIcon(playerIcon: Drawable?) {
        this.playerIcon = playerIcon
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
     * Each attribute read falls back to the field's current value, so an unset attribute keeps the
     * resource default. The TypedArray is recycled before the paints are built, and the text
     * measurement runs last because it needs textPaint.
     */
    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Load attributes
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.HealthBarMain, defStyle, 0
        )
        _bossName = typedArray.getString(R.styleable.HealthBarMain_bossName)
        _bossTextSize = typedArray.getDimension(R.styleable.HealthBarMain_bossTextSize, _bossTextSize)
        _bossTextColor = typedArray.getColor(R.styleable.HealthBarMain_bossTextColor, _bossTextColor)



        _backGroundColor = typedArray.getColor(R.styleable.HealthBarMain_backgroundColor, _backGroundColor)
        _barColor = typedArray.getColor(R.styleable.HealthBarMain_barColor, _barColor)
        barLightGradientColor = typedArray.getColor(R.styleable.HealthBarMain_barColorLightGradient, barLightGradientColor)



        _barLengthEachSide = typedArray.getDimension(R.styleable.HealthBarMain_barLengthEachSide, _barLengthEachSide)
        _barHeight = typedArray.getDimension(R.styleable.HealthBarMain_barHeight, _barHeight)
        if (typedArray.hasValue(R.styleable.HealthBarMain_playerIconImageIfAny)) {
            playerIcon = typedArray.getDrawable(R.styleable.HealthBarMain_playerIconImageIfAny)
        }

        typedArray.recycle()
        textPaint = TextPaint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            textAlign = Paint.Align.LEFT
        }
        // The shader is still null here; onDraw attaches the gradient once it has been built.
        barPaintFill = Paint().apply {
            color = getBarColor()
            isAntiAlias = true
            strokeWidth = contentWidth / 15f
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.BUTT
            style = Paint.Style.FILL_AND_STROKE
            shader = barShader
        }

        // Fill for the slanted backing shapes; onDraw sets its colour before each shape is drawn.
        barOuterFill = Paint().apply {
            color = resources.getColor(R.color.blue_transparent, null)
            isAntiAlias = true
            strokeWidth = contentWidth / 15f
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.BUTT
            style = Paint.Style.FILL_AND_STROKE
        }



        invalidateTextPaintAndMeasurements()


    }

    private fun invalidateTextPaintAndMeasurements() {
        // Measures "Boss" when no name is set, the same fallback onDraw draws, so the width
        // matches the drawn label.
        textPaint.let {
            it.textSize = getBossTextSize()
            it.color = getBossTextColor()
            textWidth = it.measureText(getBossName() ?: "Boss")
            textHeight = it.fontMetrics.bottom
            it.strokeWidth = textWidth / 10f

        }
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)


        // Centred on the view, with radius width/1.5, shading from the bar colour at the centre to
        // the light colour and repeating beyond it. A 400 by 60 view gives centre (200, 30) and
        // radius about 266.7. Both bars share it through barPaintFill.
        if (barShader == null) {
            barShader = RadialGradient(
                width/2f,
                height/2f,
                width/1.5f,
                getBarColor(),
                barLightGradientColor,
                Shader.TileMode.REPEAT
            )
            barPaintFill.shader = barShader
        }

        // Without a model no bars or labels are drawn. Health is read only here at draw time, so
        // the display shows the values as of the latest redraw.
        if (vModel != null) {

            _healthBoss = vModel!!.currentBossHealthScore.toFloat()
            if (_healthBoss >= 100f) {
                _healthBoss = 100f
            } else if (_healthBoss < 0) {
                _healthBoss = 0f
            }

            // A null LiveData value counts as full health, 100.
            _healthPlayer = vModel!!.currentHealthScore.value?.let {it.toFloat()} ?: 100f
            if (_healthPlayer >= 100f) {
                _healthPlayer = 100f
            } else if (_healthPlayer < 0) {
                _healthPlayer = 0f
            }

            //For Boss
            playerAndBossHealthBarRect.right = (width - (paddingEnd + paddingStart)) / 2f
            val toLesserSideDifference: Float = playerAndBossHealthBarRect.right - paddingStart
            // Boss health runs from 100 down to 0, and the left edge moves from paddingStart to
            // right. Example: width 400, both paddings 20, health 50: right = 180,
            // difference 160, left = 100.
            playerAndBossHealthBarRect.left =
                if (_healthBoss >= 0) paddingStart + (1 - (_healthBoss / 100)) * toLesserSideDifference else paddingStart + toLesserSideDifference
            // The bar spans from barHeight above the vertical centre down to the centre line;
            // height 60 and barHeight 20 give top 10 and bottom 30.
            playerAndBossHealthBarRect.top = height / 2f - getBarHeight()
            playerAndBossHealthBarRect.bottom = playerAndBossHealthBarRect.top + getBarHeight()

            // The label ends paddingStart plus paddingEnd left of the bar's inner edge, minus its
            // own width, and its baseline sits both vertical paddings below the bar. With right
            // 180, paddings 20 and textWidth 50, x is 180 - 40 - 50 = 90.
            val bossNameTextXDrawer =
                playerAndBossHealthBarRect.right - paddingEnd - paddingStart - textWidth
            val bossNameTextYDrawer =
                playerAndBossHealthBarRect.bottom + paddingBottom + paddingTop

            canvas.drawText(getBossName() ?: "Boss", bossNameTextXDrawer, bossNameTextYDrawer, textPaint)
            // The colour is chosen before the backing path is drawn; 10 or less switches it to
            // red.
            if(_healthBoss<=10){
                barOuterFill.color = resources.getColor(R.color.red_button, null)
            }else barOuterFill.color = barLeftBottomColor
            canvas.drawRect(playerAndBossHealthBarRect, barPaintFill)

            // Boss backing shape: from the bar's inner edge on the centre line down to y2, which
            // lies past the view's bottom, left to a quarter of the content width, then slanting
            // up to three bar heights further right. With width 400, paddings 20 and barHeight 20,
            // the points are (180, h/2), (180, y2), (90, y2) and (150, h/2).
            backGroundRect.apply {
                reset()
                val y1: Float = height / 2f
                val y2: Float = height + getBarHeight() + paddingBottom
                val x2: Float = contentWidth / 4f
                val x1: Float = (width - (paddingEnd + paddingStart)) / 2f
                moveTo(x1, y1)
                lineTo(x1, y2)
                lineTo(x2, y2)
                lineTo(x2 + 3f * getBarHeight(), y1)




                close()
            }
            canvas.drawPath(backGroundRect, barOuterFill)



            //PlayerHealth
            playerAndBossHealthBarRect.left = (width + (paddingEnd + paddingStart)) / 2f
            // The player bar starts paddingStart plus paddingEnd right of the boss bar's end and
            // grows rightward with health. With width 400, paddings 20 and health 50: left 220,
            // difference 160, right 220 + 80 = 300.
            val fromGreaterSideDifference: Float = width - paddingEnd - playerAndBossHealthBarRect.left
            playerAndBossHealthBarRect.right =
                if (_healthPlayer >= 0) playerAndBossHealthBarRect.left + ((_healthPlayer * fromGreaterSideDifference)/100f)
                else playerAndBossHealthBarRect.left
            playerAndBossHealthBarRect.top = (height / 2f) - getBarHeight()
            playerAndBossHealthBarRect.bottom = playerAndBossHealthBarRect.top + getBarHeight()

            // Mirrors the boss label: it starts both horizontal paddings right of the bar's inner
            // edge and uses the same baseline rule.
            val playerTextX = playerAndBossHealthBarRect.left + paddingEnd + paddingStart
            val playerTextY = playerAndBossHealthBarRect.bottom + paddingBottom + paddingTop

            canvas.drawText("Player", playerTextX, playerTextY, textPaint)
            if(_healthPlayer<=10){
                barOuterFill.color = resources.getColor(R.color.red_button, null)
            }else barOuterFill.color = barRightBottomColor
            canvas.drawRect(playerAndBossHealthBarRect, barPaintFill)


            // Mirror of the boss shape, running out to three quarters of the content width and
            // slanting back by three bar heights. With the same numbers the points are (220, h/2),
            // (220, y2), (270, y2) and (210, h/2).
            backGroundRect.apply {
                reset()
                val y1: Float = height / 2f
                val y2: Float = height + getBarHeight() + paddingBottom
                val x1: Float = (width + (paddingEnd + paddingStart)) / 2f
                val x2: Float = 3f * contentWidth / 4f
                moveTo(x1, y1)
                lineTo(x1, y2)
                lineTo(x2, y2)
                lineTo(x2 - 3 * getBarHeight(), y1)
            }

            canvas.drawPath(backGroundRect, barOuterFill)


        }


        // Drawn last, over the whole padded content area, whether or not a model is registered, so
        // it sits on top of the bars.
        playerIcon?.let {
            it.setBounds(
                paddingLeft,
                paddingTop,
                paddingLeft + contentWidth,
                paddingTop + contentHeight
            )
            it.draw(canvas)
        }
    }

    /**
     * Runs only if the view has been added as an observer of a lifecycle; ON_DESTROY drops the
     * model reference.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_DESTROY -> unregisterViewModel()

            else -> {}
        }
    }


    /**
     * Keeps the first model registered; later calls are ignored until unregisterViewModel clears
     * it.
     */
    fun registerViewModel(viewModel: GameplayViewModel) {
        if (vModel == null) {
            vModel = viewModel

        }
    }

    fun unregisterViewModel() {
        vModel = null
    }


}
