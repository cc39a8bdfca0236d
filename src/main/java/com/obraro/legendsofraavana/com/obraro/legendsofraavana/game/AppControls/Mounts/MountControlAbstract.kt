/*
 * Provides the shared per-frame behaviour of an NPC's mount as a jME control: it ties the mount to
 * the rider's NpcControlAbstract on attach, shows the mount health bar on player hits, and moves
 * the mount along a path of numbered markers. Subclasses supply the mount object and their own
 * death and shooting handling. Movement progress is kept in the rider's npcGameState and mirrored
 * into the mount's mountGameState, and both are reset together at each marker change. Callers
 * drive movement through runMountBetweenMarkers each frame; it walks the mount toward the next
 * marker, snaps it back onto the path when it strays, and stops it on arrival.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts

import com.jme3.audio.AudioSource
import com.jme3.bullet.BulletAppState
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Spatial
import com.jme3.scene.control.AbstractControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.AnimalMounts
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlin.math.abs
import kotlin.math.max

abstract class MountControlAbstract(
    val appMain: LegendsOfRaavana, var npcControl: NpcControlAbstract,
    protected val bulletAppState: BulletAppState, _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer
) : AbstractControl() {
    /**
     * Supplied by subclasses; it is read from setSpatial, so it must be usable by the time the
     * control is attached.
     */
    abstract val mountNPCAbstract: MountNPCAbstract

    open val pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer = _pathFindingMapsContainer
    open val polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer = _polygonCheckContainer

    var isCollisionDetectionInProgress: Boolean = false
    open val unMountMarkerList: List<Int> = emptyList()

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Attaching to a spatial sets up the mount and registers this control on the rider; detaching
     * with null clears the rider's mountControl and removes the mount.
     */
    override fun setSpatial(spatial: Spatial?) {
        super.setSpatial(spatial)
        if (spatial != null) {
            initializeMountControl()
        } else {
            cleanMountControl()
        }
    }

    open fun initializeMountControl(){
        mountNPCAbstract.initializeMounts(bulletAppState)
        // Registered only after the mount has been set up with the physics state.
        npcControl.mountControl = this
    }

    open fun cleanMountControl(){
        // Unregisters from the rider first, then removes the mount from physics using the rider's
        // data.
        npcControl.mountControl = null
        mountNPCAbstract.cleanMounts(bulletAppState, npcControl.npcData)
    }

    override fun controlUpdate(tpf: Float) {
        // Nothing reacts until the rider's startup delay reaches 4 seconds of accumulated frame
        // time; at about 60 frames per second, with tpf near 0.0167, that takes roughly 240
        // frames.
        if (npcControl.initialNPCActionDelay >= 4f) {

            // A dead rider skips all mount checks; a dead mount goes to the subclass handler,
            // otherwise a pending player hit shows the health bar and the flag is cleared so it is
            // shown once per hit.
            if (!npcControl.npcData.npcGameState.isDead) {
                if (mountNPCAbstract.mountGameState.isDead) {
                    onMountDamagedOrDead(tpf)
                } else {
                    mountNPCAbstract.mountGameState.isAttachedToNPC
                    if (mountNPCAbstract.mountGameState.isHitByPlayer) {

                        mountNPCAbstract.updateAndShowMountHealthBarOnHit(appMain)

                        mountNPCAbstract.mountGameState.isHitByPlayer = false
                    }
                }
            }
        }

        //Increment initialNpcDelay
        if (npcControl.initialNPCActionDelay > 10f) {
            // Once the delay passes 10 it is set back to 10, then grows by one frame before being
            // clamped again, so it stays at or just above 10 and well past the 4-second gate.
            npcControl.initialNPCActionDelay = 10f
        } else {
            // A frame longer than one second adds only 1/60, so a single stalled frame cannot jump
            // the delay past the startup gate.
            if (tpf > 1f) { // Long frames advance by a fixed step
                npcControl.initialNPCActionDelay = npcControl.initialNPCActionDelay + 1f / 60f
            } else {
                npcControl.initialNPCActionDelay = npcControl.initialNPCActionDelay + tpf
            }
        }
    }

    abstract fun onMountDamagedOrDead(tpf: Float)

    abstract fun shootFromMountBetweenMarkers(tpf: Float, direction: Vector3f, vfxType: VFXType = VFXType.NONE)

    /**
     * Only living horse and Airaavat mounts are moved; any other type, or a dead mount, is left
     * untouched by this method.
     */
    open fun runMountBetweenMarkers(
        currentMarker: Int?, currentMarkerPos: Vector3f?,
        nextMarker: Int?, nextMarkerPos: Vector3f?, speedFactor: Float, tpf: Float
    ) {


        if (!mountNPCAbstract.mountGameState.isDead) {
            if (mountNPCAbstract.mountType == MountNPCAbstract.MountType.HORSE ||
                mountNPCAbstract.mountType == MountNPCAbstract.MountType.AIRAAVAT
            ) {
                runAnimalBetweenMarkerHelper(
                    currentMarker,
                    currentMarkerPos, nextMarker, nextMarkerPos, speedFactor, tpf
                )
            }
        }
    }

    protected open fun runAnimalBetweenMarkerHelper(
        cMarker: Int?, currentMarkerPos: Vector3f?,
        nMarker: Int?, nextMarkerPos: Vector3f?, speedFactor: Float, tpf: Float
    ) {
        // Three cases give the direction. With both marker positions, the segment's normalized
        // direction and length are computed only when no direction is cached, and reused on later
        // frames. With only the next position, it points from the mount to that marker,
        // unnormalized. With neither, there is none. Example: markers (0,0,0) and (10,0,0) cache
        // direction (1,0,0) and path length 10.
        val dir: Vector3f? =
            if (currentMarkerPos != null && nextMarkerPos != null) {
                if (npcControl.npcData.npcGameState.currentDir == null) {
                    //Adjust the direction of NPC

                    npcControl.npcData.npcGameState
                        .currentDir = nextMarkerPos.subtract(currentMarkerPos).normalize()
                    npcControl.npcData.npcGameState
                        .currentPathLength = nextMarkerPos.distance(currentMarkerPos)
                    npcControl.npcData.npcGameState.runTimeSinceLastMarker = 0f
                    npcControl.npcData.npcGameState.accumulatedRunLengthSinceLastMarker = 0f

                    // Mirrors the new segment into the mount's state, taking marker numbers from
                    // the arguments rather than from the rider's state.
                    mountNPCAbstract.mountGameState
                        .currentMountDir = npcControl.npcData.npcGameState.currentDir
                    mountNPCAbstract.mountGameState.currentMarker = cMarker
                    mountNPCAbstract.mountGameState.nextMarker = nMarker
                    mountNPCAbstract.mountGameState.mountRunTimeSinceLastMarker = 0f
                    mountNPCAbstract.mountGameState.mountAccumulatedRunLengthSinceLastMarker = 0f
                    mountNPCAbstract.mountGameState
                        .currentMountPathLength = npcControl.npcData.npcGameState.currentPathLength

                }
                npcControl.npcData.npcGameState.currentDir
            } else if (nextMarkerPos != null) {
                nextMarkerPos.subtract(mountNPCAbstract.mountHolderNode.localTranslation)
            } else {
                null
            }


        if (dir != null) {
            // The walk vector is normalized, then scaled by speedFactor on x and z but by only
            // 0.15 on y, so direction (0,0,1) at speed 2 walks at (0,0,2).
            mountNPCAbstract.mountWalkControl?.setViewDirection(dir)

            mountNPCAbstract.mountWalkControl
                ?.setWalkDirection(
                    dir.normalize().mult(
                        speedFactor, 0.15f,
                        speedFactor
                    )
                )

            // Walk or run animation depending on speed
            val nAnimTag: String =
                if (speedFactor == mountNPCAbstract.slowSpeedFactor) "Walk" else "Run"
            // The action and run sound change only when the wanted action differs from the current
            // one, so a playing clip is not restarted every frame; Walk is chosen only when
            // speedFactor equals the slow speed exactly.
            if (mountNPCAbstract.mountAnimControl?.getCurrentAction() != mountNPCAbstract.mountAnimControl
                ?.action(nAnimTag)
            ) {
                mountNPCAbstract.mountAnimControl?.setCurrentAction(nAnimTag)
                if (mountNPCAbstract is AnimalMounts){

                    if((
                                (mountNPCAbstract as AnimalMounts).animalMountRunSoundNode).status != AudioSource.Status.Playing){
                        (
                                (mountNPCAbstract as AnimalMounts).animalMountRunSoundNode).play()
                    }
                }
            }

            // Keeps the run and death sounds at the mount's position every frame.
            if (mountNPCAbstract is AnimalMounts) {
                (
                        (mountNPCAbstract as AnimalMounts).animalMountRunSoundNode).localTranslation =
                    mountNPCAbstract.mountHolderNode.localTranslation
                (mountNPCAbstract as AnimalMounts).animalMountDeadAudioNode.localTranslation =
                    mountNPCAbstract.mountHolderNode.localTranslation
            }

            // With no next marker the distance counts as infinite, so the mount is never treated
            // as arrived.
            val distToNextMarker: Float? = if (nextMarkerPos != null) mountNPCAbstract.mountHolderNode
                .getLocalTranslation()
                .distance(nextMarkerPos) else null
            val markerChangeDistance: Float = if (mountNPCAbstract.mountType == MountNPCAbstract.MountType.HORSE) {
                HorseControl.horseMarkerChangeDistanceMargin
            } else 1.35f
            // On arrival the rider advances to its next marker and both states drop the segment; a
            // null direction and path length -1 make the next call compute a fresh segment.
            if ((distToNextMarker ?: Float.POSITIVE_INFINITY) <= markerChangeDistance) {

                mountNPCAbstract.mountGameState
                    .previousMarker = npcControl.npcData.npcGameState.currentMarker
                npcControl.npcData
                    .npcGameState.currentMarker = npcControl.npcData.npcGameState.nextMarker
                if (mountNPCAbstract.mountHolderNode.getLocalTranslation().distance(nextMarkerPos) > 3.5f) {

                    mountNPCAbstract.mountWalkControl?.warp(nextMarkerPos)
                }
                npcControl.npcData.npcGameState.currentMarkerPos = nextMarkerPos
                npcControl.npcData.npcGameState.nextMarker = null
                npcControl.npcData.npcGameState.nextMarkerPos = null
                npcControl.npcData.npcGameState.currentDir = null
                npcControl.npcData.npcGameState.currentPathLength = -1f
                npcControl.npcData.npcGameState.runTimeSinceLastMarker = 0f
                npcControl.npcData.npcGameState.accumulatedRunLengthSinceLastMarker = 0f


                mountNPCAbstract.mountGameState
                    .currentMarker = npcControl.npcData.npcGameState.currentMarker
                mountNPCAbstract.mountGameState.nextMarker = null
                mountNPCAbstract.mountGameState.currentMountDir = null
                mountNPCAbstract.mountGameState.mountRunTimeSinceLastMarker = 0f
                mountNPCAbstract.mountGameState.mountAccumulatedRunLengthSinceLastMarker = 0f
                mountNPCAbstract.mountGameState
                    .currentMountPathLength = npcControl.npcData.npcGameState.currentPathLength

                // Stops the mount by setting a zero-length copy of its walk vector, then switches
                // to Stand if it is not already playing.
                mountNPCAbstract.mountWalkControl?.setWalkDirection(
                    mountNPCAbstract.mountWalkControl?.getWalkDirection(
                        null
                    )?.mult(0f)
                )
                if (mountNPCAbstract.mountAnimControl?.getCurrentAction() != mountNPCAbstract.mountAnimControl
                        ?.action("Stand")
                ) {
                    mountNPCAbstract.mountAnimControl?.setCurrentAction("Stand")
                }

            } else {

                // Not yet arrived: time grows by tpf and estimated distance by tpf * speedFactor,
                // so 0.5 seconds at speed 4 adds 2 units; the totals are copied to the mount for
                // the stray check.
                npcControl.npcData.npcGameState
                    .runTimeSinceLastMarker =
                        npcControl.npcData.npcGameState.runTimeSinceLastMarker + tpf
                npcControl.npcData.npcGameState
                    .accumulatedRunLengthSinceLastMarker =
                        npcControl.npcData.npcGameState
                            .accumulatedRunLengthSinceLastMarker + tpf * speedFactor

                mountNPCAbstract.mountGameState
                    .mountAccumulatedRunLengthSinceLastMarker = npcControl.npcData.npcGameState.accumulatedRunLengthSinceLastMarker
                mountNPCAbstract.mountGameState
                    .mountRunTimeSinceLastMarker = npcControl.npcData.npcGameState.runTimeSinceLastMarker


                // Compares the mount with where its accumulated distance says it should be, and
                // warps it to the returned position when it has strayed.
                val sameTimeMarkerNPCPos =
                    hasNPCStrayedFromMarkerPath(
                        npcControl.npcData.npcGameState.runTimeSinceLastMarker,
                        npcControl.npcData.npcGameState.currentMarkerPos,
                        npcControl.npcData.npcGameState.nextMarkerPos,
                        mountNPCAbstract.mountHolderNode
                            .getLocalTranslation(),
                        speedFactor
                    )
                if (sameTimeMarkerNPCPos.first){

                    mountNPCAbstract.mountWalkControl?.warp(sameTimeMarkerNPCPos.second)
                }
            }

        } else {
            // Without a direction, the run counters on both states restart from zero.
            npcControl.npcData.npcGameState.runTimeSinceLastMarker = 0f
            npcControl.npcData.npcGameState.accumulatedRunLengthSinceLastMarker = 0f

            mountNPCAbstract.mountGameState.mountRunTimeSinceLastMarker = 0f
            mountNPCAbstract.mountGameState.mountAccumulatedRunLengthSinceLastMarker = 0f

        }
    }

    /**
     * Returns whether to move the mount and where to; if either marker position is missing, the
     * result is false with the mount's current position.
     */
    open fun hasNPCStrayedFromMarkerPath(
        runTimeSinceLastMarker: Float, currentMarkerPos: Vector3f?,
        nextMarkerPos: Vector3f?, currentNpcPos: Vector3f, speedFactor: Float
    ): Pair<Boolean, Vector3f> {
        if (currentMarkerPos != null && nextMarkerPos != null) {

            val mountCurrentSpeed = mountNPCAbstract.mountWalkControl?.getWalkDirection(null)?.length()
                ?: Vector3f(speedFactor, 0.15f, speedFactor).length()

            // The expected position is the current marker plus the accumulated run length along
            // the segment; markers (0,0,0) and (10,0,0) with 4 units run give (4,0,0).
            val positionSameTime = currentMarkerPos.add(
                nextMarkerPos.subtract(currentMarkerPos).normalize()
                    .mult(
                        mountNPCAbstract.mountGameState
                            .mountAccumulatedRunLengthSinceLastMarker
                    )
            )

            val distanceFromSameTimePos = currentNpcPos.distance(positionSameTime)
            // This is the vertical share of the offset: the vertical gap over the horizontal
            // distance plus the vertical gap. It runs from 0 for a purely sideways offset to 1 for
            // a purely vertical one. At the exact expected point it is NaN, which fails the
            // comparison below.
            val horizontalHeightRatio =
                currentNpcPos.y.let { abs(it - positionSameTime.y) / Vector3f(currentNpcPos.x, 0f, currentNpcPos.z).distance(Vector3f(positionSameTime.x,0f, positionSameTime.z)).plus(abs(it - positionSameTime.y)) }

            // Overshoot, meaning more than 2.5 units run beyond the path length (over 42.5 on a
            // 40-unit path), sends the mount straight to the next marker.
            if (mountNPCAbstract.mountGameState
                    .mountAccumulatedRunLengthSinceLastMarker > mountNPCAbstract.mountGameState
                    .currentMountPathLength + 2.5f
            ) {
                return Pair(true, nextMarkerPos)
            } else if (distanceFromSameTimePos
                >= max(0.07f * mountNPCAbstract.mountGameState.currentMountPathLength, 5.25f) &&
                horizontalHeightRatio <= LegendsOfRaavana.hasStrayedRatioRandom.random().toFloat()
            ) {
                // Otherwise the mount is snapped back when two conditions hold. It must have
                // drifted at least 7% of the path or 5.25 units, whichever is larger (7 on a
                // 100-unit path, 5.25 on a 40-unit one). Its vertical share must also be at or
                // below a threshold drawn at random on each call.
                return Pair(true, positionSameTime)
            }
        }

        return Pair(false, currentNpcPos)
    }


    /**
     * This control draws nothing.
     */
    override fun controlRender(rm: RenderManager, vp: ViewPort) {

    }
}
