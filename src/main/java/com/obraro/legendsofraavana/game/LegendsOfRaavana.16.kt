package com.obraro.legendsofraavana.game

import com.jme3.app.Application
import com.jme3.app.SimpleApplication
import com.jme3.effect.ParticleEmitter
import com.jme3.input.controls.TouchListener
import com.jme3.input.event.TouchEvent
import com.jme3.input.event.TouchEvent.Type.DOWN
import com.jme3.input.event.TouchEvent.Type.MOVE
import com.jme3.input.event.TouchEvent.Type.TAP
import com.jme3.input.event.TouchEvent.Type.UP
import com.jme3.math.ColorRGBA
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.control.LodControl
import com.obraro.legendsofraavana.Interfaces.TouchHandlerLevelWiseInterface
import com.obraro.legendsofraavana.data.WeaponsParticleEffectsData
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerNPCTouchHandler
import jme3tools.optimize.LodGenerator
import kotlin.Pair
import kotlin.collections.ArrayDeque

// This file shows one part of the LegendsOfRaavana application class: its shared static
// state, the LOD helpers, the touch movement smoother and the touch listener.
// Members of the class used here but declared in other parts:
//   fun getCurrentTouchHandler(): TouchHandlerLevelWiseInterface?
//   fun setCurrentTouchHandler(currentTouchHandler: TouchHandlerLevelWiseInterface?)
class LegendsOfRaavana : SimpleApplication() {

    private var currentTouchHandler: TouchHandlerLevelWiseInterface? = null

    companion object {
        var shockwaveEmitter: ParticleEmitter? = null
        val listOfNPCHolderWithHitObject = mutableListOf<String>()
        val cameraNodeTranslation = Vector3f()
        val cameraNodeUnmountedZTranslation = 0f
        /**
         * One unit further along -Z than the unmounted camera position.
         */
        val cameraNodeMountedZTranslation = cameraNodeUnmountedZTranslation - 1f
        val cameraNodeInitialRotation = Quaternion().apply {
            lookAt(Vector3f(0f, 3.3f, -1f), Vector3f.UNIT_Y)
        }
        val cameraNodeNearPointTranslation = Vector3f()
        val appendedVFXName = "VFX"
        val lowerBodyLayerName = "LowerBody"
        val upperBodyLayerName = "UpperBody"
        val lowerBodyBoneNameListArmatureMask = listOf<String>()
        val onlySpineBoneArmatureMask = "Spine"
        val SpineBoneToRotateArmatureMask = "Spine"
        val hitAnimStartRandom = arrayOf(0f)
        val hitAnimStartRandomForSimpleNPC = arrayOf(0f)
        val lightBlueSun = ColorRGBA()
        val lightOrangeSun = ColorRGBA()
        val lightYellowSun = ColorRGBA()
        val lightsArray = arrayOf(lightBlueSun, lightOrangeSun, lightYellowSun)
        /**
         * Normalized, so each component is about -0.577.
         */
        val sunLightDirection = arrayOf(Vector3f(-1f, -1f, -1f).normalizeLocal())
        val spriteSheetBaseAddress = "Textures/SpriteSheets/"
        val weaponVFXEmitterMap = mutableMapOf<WeaponType, WeaponsParticleEffectsData>()
        var collectibleMaterialTimer = 0f
        var arrowBallMaterialTimer = 0f
        val hasStrayedRatioRandom = arrayOf(0f)
        val playerPathTrace = ArrayDeque<Vector3f>()
        val mapOfLODTrisPerPixel = mutableMapOf<Int, Pair<Float, Float>>()

        // Attaches a LodControl to every geometry below the node that already has LOD levels
        fun LODgeneratorHelper(
            parentNode: Node,
            lodArray: Array<Float> = arrayOf(0.3f, 0.5f, 0.8f),
            reductionMethod: LodGenerator.TriangleReductionMethod = LodGenerator.TriangleReductionMethod.PROPORTIONAL,
            trisPerPixel: Float = 0.0055f
        ) {
            // Visits the whole subtree, including the node itself. Geometries with no LOD levels
            // in their mesh are left without a control.
            parentNode.depthFirstTraversal { spatial ->
                if (spatial is Geometry) {
                    if (spatial.mesh.numLodLevels != 0) {
                        val control = LodControl()
                        control.setTrisPerPixel(trisPerPixel)
                        spatial.addControl(control)
                    }
                }
            }
        }

        /**
         * Only geometries whose mesh has LOD levels are touched, which matches where the helpers
         * add controls.
         */
        fun removeLODControl(parentNode: Node) {
            parentNode.depthFirstTraversal { spatial ->
                if (spatial is Geometry) {
                    if (spatial.mesh.numLodLevels != 0) {
                        spatial.removeControl(LodControl::class.java)
                    }
                }
            }
        }

        // Attaches a LodControl to the geometry if it already has LOD levels
        fun LODgeneratorForGeometryHelper(
            geom: Geometry,
            lodArray: Array<Float> = arrayOf(0.3f, 0.5f, 0.75f),
            reductionMethod: LodGenerator.TriangleReductionMethod = LodGenerator.TriangleReductionMethod.PROPORTIONAL,
            trisPerPixel: Float = 0.0018f
        ) {
            // A mesh with no LOD levels gets no control, so it always renders at full detail.
            if (geom.mesh.numLodLevels != 0) {
                val control = LodControl()
                control.setTrisPerPixel(trisPerPixel)
                geom.addControl(control)
            }
        }
    }

    /**
     * Smooths touch move deltas over a short window of recent frames,
     * padding frames without a new delta with zero deltas.
     */
    data class TouchMoveSmoother(
        val averageDeltaList: ArrayDeque<Float> = ArrayDeque(),
        var sumOfDeque: Float = 0f,
        var isSignOfDeltaChanged: Boolean = false,
        var totalFramesSinceDeltaAdded: Int = 0
    ) {
        companion object {
            const val averageDXDYSmoothingLength = 6
            /**
             * Half of the 6-frame window, which is 3.
             */
            const val averageDXDYHALFLength = averageDXDYSmoothingLength / 2
            const val maxSkippedFramesTillReset = 60
            const val maxSkippedFrames = 3
            const val zeroEpsilon = 0.001f
        }

        /**
         * A delta that arrives after several empty frames is spread over them. For example, 0.9
         * after 3 skipped frames is stored as 0.3. Once the window holds 6 entries, the new value
         * is folded into the last entry, so the size stays at 6.
         */
        fun addNewDelta(delta: Float) {
            val dividedDelta = if (totalFramesSinceDeltaAdded > 1) {
                delta / totalFramesSinceDeltaAdded
            } else delta
            if (averageDeltaList.size < averageDXDYSmoothingLength) {
                averageDeltaList.addLast(dividedDelta)
                sumOfDeque += dividedDelta
            } else {
                val sumWihtLast = averageDeltaList.last() + dividedDelta
                averageDeltaList.removeLast()
                averageDeltaList.addLast(sumWihtLast)
                sumOfDeque += delta
            }
            totalFramesSinceDeltaAdded = 0
        }

        private fun removeFirstDelta() {
            if (averageDeltaList.isNotEmpty()) {
                sumOfDeque -= averageDeltaList.removeFirst()
            }
        }

        /**
         * Reading the average also consumes the oldest entry once at least 3 are held. For
         * example, [0.2, 0.4, 0.6] returns 0.4 and leaves [0.4, 0.6]. An empty list returns 0.
         */
        fun getAverageOfDeltaList(): Float {
            val averageDelta =
                if (averageDeltaList.size > 0) ((sumOfDeque) / (averageDeltaList.size)) else 0f

            if (averageDeltaList.size >= averageDXDYHALFLength) {
                removeFirstDelta()
            }
            return averageDelta
        }

        /**
         * Both branches leave zero-only entries, so the sum stays 0. A direction change keeps one
         * zero and the skipped-frame count. A plain release keeps two zeros and restarts the
         * count.
         */
        fun clearOnUpPressed(directionChanged: Boolean = false) {
            averageDeltaList.clear()
            sumOfDeque = 0f
            if (directionChanged) {
                averageDeltaList.add(0f)
            } else {
                totalFramesSinceDeltaAdded = 0
                averageDeltaList.add(0f)
                averageDeltaList.add(0f)
            }
        }

        /**
         * The counter is capped at 60. From the third call without a new delta, each call pads a
         * zero, which pulls the average toward 0, and trims the list back to 6 entries.
         */
        fun checkAndUpdateIfAnyFramesSkipped() {
            if (totalFramesSinceDeltaAdded < maxSkippedFramesTillReset) totalFramesSinceDeltaAdded++
            if (totalFramesSinceDeltaAdded >= maxSkippedFrames) {
                averageDeltaList.addLast(0f)
                if (averageDeltaList.size > averageDXDYSmoothingLength) removeFirstDelta()
            }
        }

        /**
         * A zero delta or a zero sum never counts as a change of sign.
         */
        fun resetIfDeltaAndListOfDifferentSign(delta: Float) {
            // a delta against the direction of the current sum resets the list
            val isDeltaOfDifferentSign = (delta > 0 && sumOfDeque < 0)
                    || (sumOfDeque > 0 && delta < 0)
            if (isDeltaOfDifferentSign
            ) {
                clearOnUpPressed(true)
            }

            if ((isDeltaOfDifferentSign && (sumOfDeque in -0.001f..0.001f)) && averageDeltaList.size > averageDXDYHALFLength) {
                // keep only the latest averageDXDYHALFLength entries
                for (i in 0 until (averageDeltaList.size - averageDXDYHALFLength)) {
                    sumOfDeque -= averageDeltaList.removeFirst()
                }
            }
        }
    }

    // Forwards touch events to the current level's touch handler
    private inner class myTouchListener(val app: Application) : TouchListener {
        override fun onTouch(name: String?, event: TouchEvent?, tpf: Float) {
            val sceneMain = (app as LegendsOfRaavana)
            // fall back to the player/NPC touch handler, then forward the touch to the current handler
            if (sceneMain.getCurrentTouchHandler() == null) {
                sceneMain.setCurrentTouchHandler(PlayerNPCTouchHandler.getInstance(sceneMain))
            }
            if (sceneMain.getCurrentTouchHandler() != null) {

                // A null event throws a NullPointerException here. All four listed types go to the
                // same handler method.
                when (event!!.type) {
                    DOWN, TAP, MOVE, UP -> getCurrentTouchHandler()!!.onTouchEventDetected(
                        event)
                }
            }
        }
    }
}
