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
     * Attaching to a spatial registers this control with the NPC; detaching (null) unregisters it
     * and cleans the mount.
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
        npcControl.setMountControl(this)
    }

    open fun cleanMountControl(){
        // Unregisters from the NPC before the mount is torn down.
        npcControl.setMountControl(null)
        mountNPCAbstract.cleanMounts(bulletAppState, npcControl.getNpcData())
    }

    override fun controlUpdate(tpf: Float) {
        // Mount logic waits until the NPC's initial delay reaches 4 seconds; the delay still
        // advances below.
        if (npcControl.getInitialNPCActionDelay() >= 4f) {

            if (!npcControl.getNpcData().getNpcGameState().isDead()) {
                if (mountNPCAbstract.getMountGameState().isDead()) {
                    onMountDamagedOrDead(tpf)
                } else {
                    mountNPCAbstract.getMountGameState().isAttachedToNPC()
                    if (mountNPCAbstract.getMountGameState().isHitByPlayer()) {

                        mountNPCAbstract.updateAndShowMountHealthBarOnHit(appMain)

                        // Cleared so the health bar is refreshed once per hit, not every frame.
                        mountNPCAbstract.getMountGameState().setHitByPlayer(false)
                    }
                }
            }
        }

        //Increment initialNpcDelay
        if (npcControl.getInitialNPCActionDelay() > 10f) {
            // The delay settles at about 10 and keeps flickering between 10 and 10 + tpf. For
            // example, 9.99 + 0.02 = 10.01 is clamped to 10 on the next frame.
            npcControl.setInitialNPCActionDelay(10f)
        } else {
            if (tpf > 1f) { // Long frames advance by a fixed step
                npcControl.setInitialNPCActionDelay(npcControl.getInitialNPCActionDelay() + 1f / 60f)
            } else {
                npcControl.setInitialNPCActionDelay(npcControl.getInitialNPCActionDelay() + tpf)
            }
        }
    }

    abstract fun onMountDamagedOrDead(tpf: Float)

    abstract fun shootFromMountBetweenMarkers(tpf: Float, direction: Vector3f, vfxType: VFXType = VFXType.NONE)

    open fun runMountBetweenMarkers(
        currentMarker: Int?, currentMarkerPos: Vector3f?,
        nextMarker: Int?, nextMarkerPos: Vector3f?, speedFactor: Float, tpf: Float
    ) {


        // Only horse and Airaavat mounts move here, and a dead mount stays put.
        if (!mountNPCAbstract.getMountGameState().isDead()) {
            if (mountNPCAbstract.getMountType() == MountNPCAbstract.MountType.HORSE ||
                mountNPCAbstract.getMountType() == MountNPCAbstract.MountType.AIRAAVAT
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
        // With both markers known, the direction is worked out once per segment and cached until
        // arrival clears it. With only a next marker, it points from the holder to that marker and
        // is recomputed each frame. With neither, the run counters are reset.
        val dir: Vector3f? =
            if (currentMarkerPos != null && nextMarkerPos != null) {
                if (npcControl.getNpcData().getNpcGameState().getCurrentDir() == null) {
                    //Adjust the direction of NPC

                    npcControl.getNpcData().getNpcGameState()
                        .setCurrentDir(nextMarkerPos.subtract(currentMarkerPos).normalize())
                    npcControl.getNpcData().getNpcGameState()
                        .setCurrentPathLength(nextMarkerPos.distance(currentMarkerPos))
                    npcControl.getNpcData().getNpcGameState().setRunTimeSinceLastMarker(0f)
                    npcControl.getNpcData().getNpcGameState().setAccumulatedRunLengthSinceLastMarker(0f)

                    // The mount state mirrors the NPC's segment data because
                    // hasNPCStrayedFromMarkerPath reads the mount copy.
                    mountNPCAbstract.getMountGameState()
                        .setCurrentMountDir(npcControl.getNpcData().getNpcGameState().getCurrentDir())
                    mountNPCAbstract.getMountGameState().setCurrentMarker(cMarker)
                    mountNPCAbstract.getMountGameState().setNextMarker(nMarker)
                    mountNPCAbstract.getMountGameState().setMountRunTimeSinceLastMarker(0f)
                    mountNPCAbstract.getMountGameState().setMountAccumulatedRunLengthSinceLastMarker(0f)
                    mountNPCAbstract.getMountGameState()
                        .setCurrentMountPathLength(npcControl.getNpcData().getNpcGameState().getCurrentPathLength())

                }
                npcControl.getNpcData().getNpcGameState().getCurrentDir()
            } else if (nextMarkerPos != null) {
                nextMarkerPos.subtract(mountNPCAbstract.getMountHolderNode().localTranslation)
            } else {
                null
            }


        if (dir != null) {
            mountNPCAbstract.getMountWalkControl()?.setViewDirection(dir)

            // Horizontal speed is speedFactor and the vertical component is a fixed 0.15; for
            // example, dir (0,0,1) at speed 3 gives (0, 0.15, 3).
            mountNPCAbstract.getMountWalkControl()
                ?.setWalkDirection(
                    dir.normalize().mult(
                        speedFactor, 0.15f,
                        speedFactor
                    )
                )

            // Walk or run animation depending on speed
            val nAnimTag: String =
                if (speedFactor == mountNPCAbstract.getSlowSpeedFactor()) "Walk" else "Run"
            // The action changes only on a switch, so the animation is not restarted each frame.
            // The run sound starts only then, and only if it is not already playing.
            if (mountNPCAbstract.getMountAnimControl()?.getCurrentAction() != mountNPCAbstract.getMountAnimControl()
                ?.action(nAnimTag)
            ) {
                mountNPCAbstract.getMountAnimControl()?.setCurrentAction(nAnimTag)
                if (mountNPCAbstract is AnimalMounts){

                    if((
                                (mountNPCAbstract as AnimalMounts).getAnimalMountRunSoundNode()).status != AudioSource.Status.Playing){
                        (
                                (mountNPCAbstract as AnimalMounts).getAnimalMountRunSoundNode()).play()
                    }
                }
            }

            // Keeps the sound nodes at the mount's position every frame.
            if (mountNPCAbstract is AnimalMounts) {
                (
                        (mountNPCAbstract as AnimalMounts).getAnimalMountRunSoundNode()).localTranslation =
                    mountNPCAbstract.getMountHolderNode().localTranslation
                (mountNPCAbstract as AnimalMounts).getAnimalMountDeadAudioNode().localRotation =
                    mountNPCAbstract.getMountHolderNode().localRotation
            }

            val distToNextMarker: Float? = if (nextMarkerPos != null) mountNPCAbstract.getMountHolderNode()
                .getLocalTranslation()
                .distance(nextMarkerPos) else null
            val markerChangeDistance: Float = if (mountNPCAbstract.getMountType() == MountNPCAbstract.MountType.HORSE) {
                HorseControl.horseMarkerChangeDistanceMargin
            } else 1.35f
            // A missing next marker counts as infinitely far away, so the mount never arrives
            // without one.
            if ((distToNextMarker ?: Float.POSITIVE_INFINITY) <= markerChangeDistance) {

                // On arrival, the next marker becomes the current one and next is cleared. A null
                // direction and a path length of -1 force a fresh segment once a new next marker
                // is supplied.
                mountNPCAbstract.getMountGameState()
                    .setPreviousMarker(npcControl.getNpcData().getNpcGameState().getCurrentMarker())
                npcControl.getNpcData()
                    .getNpcGameState().setCurrentMarker(npcControl.getNpcData().getNpcGameState().getNextMarker())
                if (mountNPCAbstract.getMountHolderNode().getLocalTranslation().distance(nextMarkerPos) > 3.5f) {

                    mountNPCAbstract.getMountWalkControl()?.warp(nextMarkerPos)
                }
                npcControl.getNpcData().getNpcGameState().setCurrentMarkerPos(nextMarkerPos)
                npcControl.getNpcData().getNpcGameState().setNextMarker(null)
                npcControl.getNpcData().getNpcGameState().setNextMarkerPos(null)
                npcControl.getNpcData().getNpcGameState().setCurrentDir(null)
                npcControl.getNpcData().getNpcGameState().setCurrentPathLength(-1f)
                npcControl.getNpcData().getNpcGameState().setRunTimeSinceLastMarker(0f)
                npcControl.getNpcData().getNpcGameState().setAccumulatedRunLengthSinceLastMarker(0f)


                mountNPCAbstract.getMountGameState()
                    .setCurrentMarker(npcControl.getNpcData().getNpcGameState().getCurrentMarker())
                mountNPCAbstract.getMountGameState().setNextMarker(null)
                mountNPCAbstract.getMountGameState().setCurrentMountDir(null)
                mountNPCAbstract.getMountGameState().setMountRunTimeSinceLastMarker(0f)
                mountNPCAbstract.getMountGameState().setMountAccumulatedRunLengthSinceLastMarker(0f)
                mountNPCAbstract.getMountGameState()
                    .setCurrentMountPathLength(npcControl.getNpcData().getNpcGameState().getCurrentPathLength())

                // Zeroes the walk direction so the mount halts at the marker.
                mountNPCAbstract.getMountWalkControl()?.setWalkDirection(
                    mountNPCAbstract.getMountWalkControl()?.getWalkDirection(
                        null
                    )?.mult(0f)
                )
                if (mountNPCAbstract.getMountAnimControl()?.getCurrentAction() != mountNPCAbstract.getMountAnimControl()
                        ?.action("Stand")
                ) {
                    mountNPCAbstract.getMountAnimControl()?.setCurrentAction("Stand")
                }

            } else {

                // Distance run is estimated as tpf * speedFactor, not measured; 0.5 s at speed 3
                // adds 1.5.
                npcControl.getNpcData().getNpcGameState()
                    .setRunTimeSinceLastMarker(
                        npcControl.getNpcData().getNpcGameState().getRunTimeSinceLastMarker() + tpf
                    )
                npcControl.getNpcData().getNpcGameState()
                    .setAccumulatedRunLengthSinceLastMarker(
                        npcControl.getNpcData().getNpcGameState()
                            .getAccumulatedRunLengthSinceLastMarker() + tpf * speedFactor
                    )

                // Must be copied before the stray check, which reads the mount's accumulated
                // length.
                mountNPCAbstract.getMountGameState()
                    .setMountAccumulatedRunLengthSinceLastMarker(npcControl.getNpcData().getNpcGameState().getAccumulatedRunLengthSinceLastMarker())
                mountNPCAbstract.getMountGameState()
                    .setMountRunTimeSinceLastMarker(npcControl.getNpcData().getNpcGameState().getRunTimeSinceLastMarker())


                val sameTimeMarkerNPCPos =
                    hasNPCStrayedFromMarkerPath(
                        npcControl.getNpcData().getNpcGameState().getRunTimeSinceLastMarker(),
                        npcControl.getNpcData().getNpcGameState().getCurrentMarkerPos(),
                        npcControl.getNpcData().getNpcGameState().getNextMarkerPos(),
                        mountNPCAbstract.getMountHolderNode()
                            .getLocalTranslation(),
                        speedFactor
                    )
                if (sameTimeMarkerNPCPos.first){

                    mountNPCAbstract.getMountWalkControl()?.warp(sameTimeMarkerNPCPos.second)
                }
            }

        } else {
            // With no direction there is no segment, so the timers restart from zero.
            npcControl.getNpcData().getNpcGameState().setRunTimeSinceLastMarker(0f)
            npcControl.getNpcData().getNpcGameState().setAccumulatedRunLengthSinceLastMarker(0f)

            mountNPCAbstract.getMountGameState().setMountRunTimeSinceLastMarker(0f)
            mountNPCAbstract.getMountGameState().setMountAccumulatedRunLengthSinceLastMarker(0f)

        }
    }

    /**
     * Returns true with a warp target, or false with the current position. The expected position
     * is the current marker plus the unit segment direction times the accumulated run length.
     */
    open fun hasNPCStrayedFromMarkerPath(
        runTimeSinceLastMarker: Float, currentMarkerPos: Vector3f?,
        nextMarkerPos: Vector3f?, currentNpcPos: Vector3f, speedFactor: Float
    ): Pair<Boolean, Vector3f> {
        if (currentMarkerPos != null && nextMarkerPos != null) {

            val mountCurrentSpeed = mountNPCAbstract.getMountWalkControl()?.getWalkDirection(null)?.length()
                ?: Vector3f(speedFactor, 0.15f, speedFactor).length()

            val positionSameTime = currentMarkerPos.add(
                nextMarkerPos.subtract(currentMarkerPos).normalize()
                    .mult(
                        mountNPCAbstract.getMountGameState()
                            .getMountAccumulatedRunLengthSinceLastMarker()
                    )
            )

            val distanceFromSameTimePos = currentNpcPos.distance(positionSameTime)
            // Vertical gap divided by (horizontal gap + vertical gap), which lies in [0,1]. For
            // example, 3 up and 4 across gives 3/7 ≈ 0.43. The stray threshold below is at least
            // 5.25, so both gaps are never zero when this ratio is compared.
            val horizontalHeightRatio =
                currentNpcPos.y.let { abs(it - positionSameTime.y) / Vector3f(currentNpcPos.x, 0f, currentNpcPos.z).distance(Vector3f(positionSameTime.x,0f, positionSameTime.z)).plus(abs(it - positionSameTime.y)) }

            // Overshooting the segment length by more than 2.5 snaps the mount to the next marker.
            if (mountNPCAbstract.getMountGameState()
                    .getMountAccumulatedRunLengthSinceLastMarker() > mountNPCAbstract.getMountGameState()
                    .getCurrentMountPathLength() + 2.5f
            ) {
                return Pair(true, nextMarkerPos)
            } else if (distanceFromSameTimePos
                >= max(0.07f * mountNPCAbstract.getMountGameState().getCurrentMountPathLength(), 5.25f) &&
                horizontalHeightRatio <= LegendsOfRaavana.hasStrayedRatioRandom.random().toFloat()
            ) {
                return Pair(true, positionSameTime)
            }
        }

        return Pair(false, currentNpcPos)
    }


    override fun controlRender(rm: RenderManager, vp: ViewPort) {

    }
}
