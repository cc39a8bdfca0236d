/*
 * Draws a minimap: a map image loaded from app assets, scrolled so the player sits at the view
 * centre, with NPC squares and a rotating player marker drawn on top. setMapLevel chooses the
 * world region the image covers and the asset path for the level and sub-level, then
 * updateMapAsset loads the image and requests a redraw; updateMapAssetForYakshaLevel swaps between
 * two cached images by height. On each onDraw, convertToMapSpace turns the world positions in
 * playerXYLocation and mapOfNPCObjectsLocation into pixels of an image four times the view's size.
 * The image is then shifted so the player is centred unless that would show past a map edge, and
 * the marker is rotated by playerRotationZ. A registered GameplayViewModel supplies the sub-level
 * and NPC locations, but only when setMapLevel is next called.
 */
package com.obraro.legendsofraavana.CustomViews

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.jme3.math.Vector2f
import com.obraro.legendsofraavana.R
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.game.centrePointMapViewAgniLok
import com.obraro.legendsofraavana.game.centrePointMapViewHaihayas
import com.obraro.legendsofraavana.game.centrePointMapViewIndraLok
import com.obraro.legendsofraavana.game.centrePointMapViewKailasha
import com.obraro.legendsofraavana.game.centrePointMapViewKishkindha
import com.obraro.legendsofraavana.game.centrePointMapViewKuberaLanka
import com.obraro.legendsofraavana.game.centrePointMapViewNivatKavachas
import com.obraro.legendsofraavana.game.centrePointMapViewSwargaEntry
import com.obraro.legendsofraavana.game.centrePointMapViewThePenance
import com.obraro.legendsofraavana.game.centrePointMapViewVarunaLok
import com.obraro.legendsofraavana.game.centrePointMapViewVayuLok
import com.obraro.legendsofraavana.game.centrePointMapViewYaksha
import com.obraro.legendsofraavana.game.centrePointMapViewYamaLok
import com.obraro.legendsofraavana.game.fetchMapViewImageAddress
import com.obraro.legendsofraavana.game.mapAssetBaseAddress
import com.obraro.legendsofraavana.game.mapView1WidthHeight
import com.obraro.legendsofraavana.game.mapView2WidthHeight
import com.obraro.legendsofraavana.game.mapView3WidthHeight
import com.obraro.legendsofraavana.game.mapView4WidthHeight
import com.obraro.legendsofraavana.game.mapView5WidthHeight
import com.obraro.legendsofraavana.game.mapView6WidthHeight
import com.obraro.legendsofraavana.game.mapView7WidthHeight
import com.obraro.legendsofraavana.game.mapView8WidthHeight
import com.obraro.legendsofraavana.game.mapView9aWidthHeight
import com.obraro.legendsofraavana.game.mapView9bWidthHeight
import com.obraro.legendsofraavana.game.mapView9cWidthHeight
import com.obraro.legendsofraavana.game.mapView9dWidthHeight
import com.obraro.legendsofraavana.game.mapView9eWidthHeight
import java.io.InputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class GameMapView : View, LifecycleEventObserver {

    /**
     * Diameter in pixels of the player marker's circle, read from the markersSize attribute
     * (default 5). Each NPC square extends a third of it from its point on every side. Only this
     * class can set it.
     */
    var markersSize: Float = 0f
        private set

    /**
     * Paints are created in init, all with fill style: the wedge uses alpha 0.2 in blue, the
     * player 0.7 in blue and the NPC squares 0.7 in red.
     */
    private lateinit var gradientPaint: Paint

    private lateinit var markersPaint: Paint

    private lateinit var npcPaint: Paint

    private var mapBitmap: Bitmap? = null

    /**
     * Current level. It is set by setMapLevel and updateMapAsset, and it selects the world region
     * in getMapCentrePointAndWidthHeight.
     */
    private var _mapLevel = 1
    /**
     * The image onDraw draws. While it is null, onDraw draws nothing at all, not even the markers.
     */
    var mapAsset: Drawable? = null

    /**
     * Degrees. onDraw rotates the marker and wedge by the negative of this value around the marker
     * position, which on Android's y-down canvas turns them counter-clockwise for positive values.
     */
    var playerRotationZ: Float = 0f

    private var mCamera: Camera? = null
    /**
     * Reused on every draw, first for the map translation and then for the marker rotation, and
     * reset before each use.
     */
    private lateinit var rMatrix: Matrix

    private var mViewModel: GameplayViewModel? = null

    private lateinit var playerMarker:Path

    private lateinit var playerMarkerGradient: Path

    private val canvasClippingPath = Path()

    /**
     * Oval that bounds the wedge: two thirds of the content width and height, centred on the
     * marker.
     */
    private val markerBoundsRect = RectF()

    /**
     * Only matters for level 9, where values 0 to 4 choose the sub-map. setMapLevel refreshes it
     * from the view model.
     */
    var subLevel = 0

    /**
     * The map image is drawn at this multiple of the content size, so with 4 the view shows a
     * quarter of its width and height; a 200-pixel-wide view draws an 800-pixel-wide map.
     */
    private var mapImageScale = 4.0f

    /**
     * World-space centre and side length of the square area the map image covers, set together in
     * setMapLevel.
     */
    private var mapCentrePoint: Vector2f = Vector2f()

    private var mapWidthHeight = 1000f

    /**
     * Player position in world units. It is a val, so updates must change the vector's components
     * in place; onDraw converts it on every frame.
     */
    val playerXYLocation = Vector2f(-292.9964f,320.9968f)

    /**
     * NPC and mission positions keyed by name, and null values are skipped when drawing.
     * setMapLevel replaces this map with the view model's map when one is registered.
     */
    lateinit var mapOfNPCObjectsLocation: MutableMap<String, Vector2f?>

    private var YakshaNormalMapDrawable: Drawable? = null //The 2d image of Yaksha map l7
    private var YakshaAdditionalMapDrawable: Drawable? = null //The 2d with height image of Yaksha map l7


    constructor(context: Context) : super(context) {
        // mViewModel is still null while a constructor runs, so this always stores the default
        // map: one BOSS position and four null entries.
        mapOfNPCObjectsLocation = mViewModel?.mapOfNPCBossAndMissionLocation?:
                mutableMapOf("BOSS" to Vector2f(-12f,333f),
                                "MissionTargetObject" to null,
                                "obj1" to null,
                                    "obj2" to null,
                                    "obj3" to null
                            )

        // Must run after the map is assigned, because setMapLevel reads this lateinit property
        // when no view model exists.
        init(null,0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mapOfNPCObjectsLocation = mViewModel?.mapOfNPCBossAndMissionLocation?:
                mutableMapOf("BOSS" to Vector2f(-12f,333f),
                    "MissionTargetObject" to null,
                    "obj1" to null,
                    "obj2" to null,
                    "obj3" to null
                )
        init(attrs,0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        mapOfNPCObjectsLocation = mViewModel?.mapOfNPCBossAndMissionLocation?:
        mutableMapOf("BOSS" to Vector2f(-12f,333f),
            "MissionTargetObject" to null,
            "obj1" to null,
            "obj2" to null,
            "obj3" to null
        )
        init(attrs, defStyle)
    }

    fun getMapBitmap():Bitmap? {
        return mapBitmap
    }

    fun setMapBitmap(mapBitmap: Bitmap?) {
        this.mapBitmap = mapBitmap
    }

    fun getMapLevel():Int {
        return _mapLevel
    }

    /**
     * Order matters here. subLevel must be refreshed before the region lookup and the asset path,
     * and mapAssetAddress must be set before updateMapAsset, which opens whatever address is
     * stored.
     */
    fun setMapLevel(levelOfMap: Int) {
        _mapLevel = levelOfMap
        // Without a view model, the previous subLevel is kept.
        subLevel = mViewModel?.currentSubLevel?:subLevel
        val (v,f) = getMapCentrePointAndWidthHeight(_mapLevel,subLevel)
        mapCentrePoint = v
        mapWidthHeight = f

        mapOfNPCObjectsLocation = mViewModel?.mapOfNPCBossAndMissionLocation?:mapOfNPCObjectsLocation

        mapAssetAddress  = fetchMapViewImageAddress(_mapLevel, subLevel)

        updateMapAsset(_mapLevel)
    }

    var mapAssetAddress: String? = null


    /**
     * Sizes inside the padding, recomputed from the current width and height on each access. All
     * drawing geometry is based on them.
     */
    private val contentWidth: Int
        get() = width - paddingLeft - paddingRight

    private val contentHeight: Int
        get() = height - paddingTop - paddingBottom

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Load attributes
        val a = context.obtainStyledAttributes(
            attrs, R.styleable.GameMapView, defStyle, 0
        )

        // This value only lasts until setMapLevel below, which replaces it with
        // fetchMapViewImageAddress's path for the level.
        mapAssetAddress = a.getString(R.styleable.GameMapView_MapAssetAddress)
        // Runs before the paints and matrix exist. That works because setMapLevel only loads the
        // image and calls invalidate, which schedules a draw rather than performing one.
        setMapLevel(a.getInt(R.styleable.GameMapView_MapLevel,1))


        // getDimension returns pixels, and the fallback of 5 is used as-is.
        markersSize = a.getDimension(R.styleable.GameMapView_markersSize,5f)


        // The TypedArray must be recycled once the attributes have been read.
        a.recycle()


        // Set up a gradientPaint with the chosen colors
        gradientPaint = Paint().apply {
            color = Color.argb(0.2f, 0.2f, 0.2f, 1f)
            isAntiAlias = true
            strokeWidth = 20f
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.FILL
        }

        // Set up a markersPaint with the chosen colors
        markersPaint = Paint().apply {
            color = Color.argb(0.7f, 0.2f, 0.2f, 1f)
            isAntiAlias = true
            strokeWidth = 4f
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.FILL
        }

        // Set up a npcPaint with the chosen colors
        npcPaint = Paint().apply {
            color = Color.argb(0.7f, 1f, 0.2f, 0.2f)
            isAntiAlias = true
            strokeWidth = 4f
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.FILL
        }

        // Loads the image again from the address setMapLevel just used. A missing or unreadable
        // asset is swallowed and a null stream is passed on.
        val mapInputStream: InputStream? = try {
            mapAssetAddress?.let { context.assets.open(it) }
        }
        catch (e: Exception) {
            null
        }

        mapAsset = Drawable.createFromStream(mapInputStream, null)

        mapInputStream?.close()

        mCamera = Camera()
        rMatrix = Matrix()

        playerMarker = Path()
        playerMarker.reset()

        playerMarkerGradient  = Path()
        playerMarkerGradient.reset()

        // Leaving the path empty makes the first onDraw build the circle.
        canvasClippingPath.reset()

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Built once, from the content size at the time of the first draw. Nothing resets it after
        // init, so later size changes don't rebuild it.
        if(canvasClippingPath.isEmpty) {
            canvasClippingPath.addCircle(
                contentWidth/2f,
                contentHeight / 2f,
                contentHeight / 2f,
                Path.Direction.CW
            )
            canvasClippingPath.close()
        }

        mapAsset?.let {image->

            rMatrix.reset()
            // setMatrix replaces the canvas matrix outright, so the translations below are the
            // only transform applied. The save() here pairs with restore() at the end.
            canvas.setMatrix(rMatrix)
            canvas.save()

            // Four times the content size: content of 200×150 gives an 800×600 image, placed with
            // its top-left corner at the padding.
            val adjustedWidth = (contentWidth*mapImageScale).toInt()
            val adjustedHeight = (contentHeight*mapImageScale).toInt()

            image.setBounds(paddingLeft, paddingTop, paddingLeft + adjustedWidth, paddingTop + adjustedHeight)
            canvas.drawARGB(0,0,0,0)

            // Player position in pixels of the scaled image, with (0,0) at its top-left corner.
            var playerLocation = convertToMapSpace(playerXYLocation,adjustedWidth)

            // Null positions are dropped, so an entry without a location draws nothing.
            val convertedNPCLocationsList = mapOfNPCObjectsLocation.map {
                it.value?.let { it1 -> convertToMapSpace(it1,adjustedWidth) }
            }.filterNotNull()

            var touchesEdgesX = false
            var touchesEdgesY = false
            // markerCentre is the image point that will sit at the view centre. It starts at the
            // player's position.
            var markerCentreX = playerLocation.x
            var markerCentreY = playerLocation.y

            //Keep the visible area inside the map, and note on which axes it is pinned to a map edge
            if(playerLocation.x<(contentWidth/2f)){
                markerCentreX = contentWidth/2f
                touchesEdgesX = true
            }
            else if(playerLocation.x>(adjustedWidth- contentWidth / 2f)) {
                markerCentreX = adjustedWidth - contentWidth / 2f
                touchesEdgesX = true
            }

            if(playerLocation.y<(contentHeight/2f)){
                markerCentreY = contentHeight/2f
                touchesEdgesY = true
            }
            else if(playerLocation.y>(adjustedHeight- contentHeight / 2f)) {
                markerCentreY = adjustedHeight - contentHeight / 2f
                touchesEdgesY = true
            }


            // Shifts the image so that markerCentre lands at the view centre.
            rMatrix.preTranslate(contentWidth/2f - markerCentreX,
            contentHeight/2f - markerCentreY)

            canvas.setMatrix(rMatrix)
            image.draw(canvas)


            //Bounds of the visible area around the view centre
            val viewCentreX :Float = if(markerCentreX==0f) {contentWidth/2f} else markerCentreX
            val viewCentreY :Float = if(markerCentreY==0f) {contentHeight/2f} else markerCentreY
            val viewWidthRight :Float = viewCentreX + contentWidth/2f
            val viewWidthLeft:Float = viewCentreX - contentWidth/2f
            val viewHeightTop :Float = viewCentreY - contentHeight/2f
            val viewHeightBottom :Float = viewCentreY + contentHeight/2f

            val adjustedMarkerSize = markersSize/3

            for(loci in convertedNPCLocationsList) {

                val x_ = loci.x
                val y_ = loci.y

                //Now using the centre coordinates, we transform the coordinates to be within the range of the screen
                val distanceXFromCentre_ = x_-viewCentreX
                val distanceYFromCentre_ = y_-viewCentreY

                // The diagonals dy = dx and dy = -dx split the plane into four 45-degree wedges
                // around the centre. Screen y grows downward, so dy ≥ |dx| is the bottom wedge, dx
                // < -|dy| the left, dy ≤ -|dx| the top, and the rest the right. These wedges don't
                // follow the view's aspect ratio.
                var constrainedX = x_
                var constrainedY = y_

                //Points outside the visible area are moved onto the edge lying in their direction from the centre
                if(distanceYFromCentre_>=distanceXFromCentre_ && distanceYFromCentre_>= -distanceXFromCentre_)
                {
                    //Bottom edge
                    if (distanceYFromCentre_ > contentHeight/2f) {
                        // Moves the point along its ray from the centre until it meets the edge,
                        // scaling dx by (height/2)/|dy|. With height 200, dy 300 and dx 150, y
                        // goes to centre + 100 and x to centre + 50.
                        constrainedY = viewHeightBottom
                        constrainedX = viewCentreX + (distanceXFromCentre_ * contentHeight) / (abs(distanceYFromCentre_) * 2f)
                    }
                }
                else if(distanceYFromCentre_>distanceXFromCentre_ && distanceYFromCentre_< -distanceXFromCentre_)
                {
                    //Left edge
                    if (distanceXFromCentre_ < -contentWidth/2f) {
                        // The same projection onto a vertical edge, scaling dy by (width/2)/|dx|.
                        constrainedX = viewWidthLeft
                        constrainedY = viewCentreY + (distanceYFromCentre_*contentWidth)/(abs(distanceXFromCentre_)*2f)
                    }
                }
                else if(distanceYFromCentre_<=distanceXFromCentre_ && distanceYFromCentre_<=-distanceXFromCentre_)
                {
                    //Top edge
                    if (distanceYFromCentre_ < -contentHeight/2f) {
                        constrainedY = viewHeightTop
                        constrainedX = viewCentreX + (distanceXFromCentre_*contentHeight)/(abs(distanceYFromCentre_)*2f)
                    }
                }
                else
                {
                    //Right edge
                    if (distanceXFromCentre_ > contentWidth/2f) {
                        constrainedX = viewWidthRight
                        constrainedY = viewCentreY + (distanceYFromCentre_*contentWidth)/(abs(distanceXFromCentre_)*2f)
                    }
                }

                // Top takes +size and bottom takes -size, so the square spans two thirds of
                // markersSize on each axis around the point. It is drawn in image space, under the
                // map translation.
                val backSquareLeft = constrainedX - adjustedMarkerSize
                val backSquareTop = constrainedY + adjustedMarkerSize
                val backSquareRight = constrainedX + adjustedMarkerSize
                val backSquareBottom = constrainedY - adjustedMarkerSize

                canvas.drawRect(backSquareLeft,backSquareTop,backSquareRight,backSquareBottom,this.npcPaint)
            }


            // The marker is drawn in view coordinates, so the map translation is dropped before
            // the rotation is built.
            rMatrix.reset()

            canvas.setMatrix(rMatrix)
            rMatrix.preRotate(-playerRotationZ)


            var markerPositionX = contentWidth/2f
            var markerPositionY = contentHeight/2f

            // onDraw empties playerMarker at its end, so this block runs on every draw and the
            // marker position and wedge bounds are always recomputed.
            if(playerMarker.isEmpty || touchesEdgesY || touchesEdgesX) {
                playerMarker.reset()
                playerMarkerGradient.reset()

                // The player's offset from the view centre along y, limited so the marker circle
                // stays inside the view. With height 200 and size 20, a top-pinned player at y 5
                // gives max(-95, -90) = -90, so the marker sits at y 10.
                val postAdjustedHeightLocationOfMarker = if(markerCentreY>(contentHeight/2f)) {
                    min((playerLocation.y - markerCentreY),
                    (contentHeight / 2f - markersSize / 2))
                }
                else {
                    max((playerLocation.y - contentHeight / 2),
                        (-contentHeight / 2f + markersSize / 2))
                }
                // The same for x. A right-pinned view has markerCentreX above half the width, so
                // the min branch applies.
                val postAdjustedWidthLocationOfMarker = if(markerCentreX>(contentWidth/2f)) {
                    min((playerLocation.x - markerCentreX),
                        (contentWidth / 2f - markersSize / 2))
                }
                else {
                    max((playerLocation.x - contentWidth / 2),
                        (-contentWidth / 2f + markersSize / 2))
                }

                //The marker leaves the view centre only along the axes on which the view is pinned to a map edge
                markerPositionY = contentHeight/2f + (if (touchesEdgesY) postAdjustedHeightLocationOfMarker else 0f)
                markerPositionX = (if (touchesEdgesX) postAdjustedWidthLocationOfMarker else 0f) + contentWidth/2f

                // A circle of diameter markersSize plus a triangle whose tip lies markersSize
                // below the centre, so the marker points down before rotation.
                playerMarker.addCircle(
                    markerPositionX,
                    markerPositionY,
                    markersSize / 2,
                    Path.Direction.CW
                )
                playerMarker.moveTo(
                    markerPositionX - markersSize / 2,
                    markerPositionY + markersSize / 2
                )
                playerMarker.lineTo(markerPositionX, markerPositionY + markersSize)
                playerMarker.lineTo(
                    markerPositionX + markersSize / 2,
                    markerPositionY + markersSize / 2
                )
                playerMarker.lineTo(
                    markerPositionX - markersSize / 2,
                    markerPositionY + markersSize / 2
                )
                playerMarker.close()

                markerBoundsRect.left = markerPositionX - contentWidth/3f
                markerBoundsRect.right = markerPositionX + contentWidth/3f
                markerBoundsRect.top = markerPositionY - contentHeight/3f
                markerBoundsRect.bottom = markerPositionY + contentHeight/3f
            }

            // Together with the rotation, this forms translate(m)·rotate·translate(-m), which
            // turns the marker about its own position.
            rMatrix.preTranslate(- markerPositionX, -markerPositionY)
            rMatrix.postTranslate(markerPositionX, markerPositionY)

            canvas.setMatrix(rMatrix)

            canvas.drawPath(playerMarker, markersPaint)

            // Angles run clockwise from the positive x axis, so 70° to 110° is a 40-degree wedge
            // centred straight down. It points the same way as the triangle and turns with it.
            canvas.drawArc(markerBoundsRect,70f,40f,true,gradientPaint)

            // Restores the canvas state saved before the map was drawn.
            canvas.restore()

            playerMarker.reset()
        }
    }


    /**
     * Maps a world position into image pixels: offset from mapCentrePoint, divided by
     * mapWidthHeight, shifted by half, then scaled by the image width. With centre (0,0), side
     * 1000 and width 2000, the default player position (-292.9964, 320.9968) becomes about (414.0,
     * 1642.0). Both axes are scaled by the width, so the region is treated as square.
     */
    private fun convertToMapSpace(position2f: Vector2f, adjustedWidth_: Int): Vector2f {
        return with(position2f) {
            this.subtract(mapCentrePoint)
                .divide(mapWidthHeight)
                .addLocal(.5f,.5f)
                .mult(adjustedWidth_.toFloat())
        }
    }

    /**
     * Levels 1 to 8 have one region each, and level 9 picks among five by subLevel 0 to 4. Any
     * other level or sub-level gives centre (0,0) and side 1000, the same as the field defaults.
     */
    private fun getMapCentrePointAndWidthHeight(mapLevel: Int,subLevel:Int = 0):Pair<Vector2f,Float>{
        return when(mapLevel) {
            1 -> {
                centrePointMapViewNivatKavachas to mapView1WidthHeight
            }

            2 -> {
                centrePointMapViewThePenance to mapView2WidthHeight
            }

            3 -> {
                centrePointMapViewKuberaLanka to mapView3WidthHeight
            }

            4 -> {
                centrePointMapViewKailasha to mapView4WidthHeight
            }

            5 -> {
                centrePointMapViewKishkindha to mapView5WidthHeight
            }

            6 -> {
                centrePointMapViewHaihayas to mapView6WidthHeight
            }

            7 -> {
                centrePointMapViewYaksha to mapView7WidthHeight
            }

            8 -> {
                centrePointMapViewYamaLok to mapView8WidthHeight
            }

            9 -> {
                when(subLevel) {
                    0 -> {centrePointMapViewSwargaEntry to mapView9aWidthHeight}

                    1 -> {centrePointMapViewAgniLok to mapView9bWidthHeight}

                    2 -> {centrePointMapViewVayuLok to mapView9cWidthHeight}

                    3 -> {centrePointMapViewVarunaLok to mapView9dWidthHeight}

                    4 -> {centrePointMapViewIndraLok to mapView9eWidthHeight}

                    else -> {Vector2f(0f,0f) to 1000f}
                }
            }

            else -> {
                Vector2f(0f,0f) to 1000f
            }
        }
    }


    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when(event){
            Lifecycle.Event.ON_PAUSE ->{

            }
            Lifecycle.Event.ON_DESTROY -> {

            }

            else -> {}
        }
    }

    /**
     * Clearing both caches makes the next updateMapAssetForYakshaLevel call load fresh images. The
     * image comes from mapAssetAddress, not from mapLevel, so the address must be set first, as
     * setMapLevel does; mapLevel only updates _mapLevel.
     */
    fun updateMapAsset(mapLevel: Int) {

        YakshaNormalMapDrawable = null
        YakshaAdditionalMapDrawable = null

        _mapLevel = mapLevel

        val mapInputStream: InputStream? = try {
            mapAssetAddress?.let { context.assets.open(it) }
        }
        catch (e: Exception) {
            null
        }

        mapAsset = Drawable.createFromStream(mapInputStream, null)

        mapInputStream?.close()

        // Requests a redraw with the new image.
        invalidate()
    }

    /**
     * Heights up to 50 use the plain image and higher ones the height image. Each image is loaded
     * from assets once and cached until updateMapAsset clears both caches. A cache hit returns
     * without invalidate(), so the switch shows on the next redraw. A failed open leaves mapAsset
     * null, and that null is cached, so the next call tries again.
     */
    fun updateMapAssetForYakshaLevel(height: Float) {

        if(height <= 50f) {
            if (YakshaNormalMapDrawable != null) {
                mapAsset = YakshaNormalMapDrawable
                return
            }
        }
        else if(YakshaAdditionalMapDrawable != null) {
            mapAsset = YakshaAdditionalMapDrawable
            return
        }
        //Otherwise load the asset and keep it in the matching variable
        val mapAssetRequiredForLevel7 = if (height <= 50f) {
            mapAssetBaseAddress + "GameMap7View.jpg"
        } else {
            mapAssetBaseAddress + "GameMap7HeightView.jpg"
        }

        val mapInputStream: InputStream? = try {
            context.assets.open((mapAssetRequiredForLevel7))
        } catch (_: Exception) {
            null
        }

        mapAsset = Drawable.createFromStream(mapInputStream, null)

        if (height <= 50f) {
            YakshaNormalMapDrawable = mapAsset
        } else {
            YakshaAdditionalMapDrawable = mapAsset
        }

        mapInputStream?.close()

        invalidate()
    }

    /**
     * The first view model is kept until unregisterViewModel, and registering another in the
     * meantime is ignored. Only setMapLevel reads it, so its data reaches the view on the next
     * setMapLevel call.
     */
    fun registerViewModel(viewModel: GameplayViewModel){
        if(mViewModel==null){
            mViewModel = viewModel
        }
    }

    fun unregisterViewModel(){

        // After this, setMapLevel keeps the current subLevel and NPC map.
        mViewModel = null
    }

    companion object
}
