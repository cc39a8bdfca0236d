/*
 * Runs a flying mount each frame. controlUpdate holds all behaviour back until an accumulated
 * startup delay passes, then handles death, hit feedback and health regeneration.
 * runMountBetweenMarkers moves the mount's holder node along the straight segment between two
 * markers and turns it through facePushpakaTowardsPlayer, which keeps yaw and tilt angles on the
 * mount between frames. shootFromMountBetweenMarkers creates the multi-throw control on first use
 * and aims its throwables through configureCollisionData before firing. configureCollisionData
 * runs collision rays on the application thread from a coroutine, guarded by
 * isCollisionDetectionInProgress and _lastCollisionDetectionTime.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts

import com.jme3.asset.AssetManager
import com.jme3.audio.AudioSource
import com.jme3.bullet.BulletAppState
import com.jme3.math.FastMath
import com.jme3.math.Matrix3f
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.PushpakaMount
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.LegendsOfRaavana

import java.util.Date
import java.util.concurrent.Callable
import kotlin.math.abs

import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Every method here reads and mutates the mountGameState, holder node and audio nodes of the
 * single mount built below, so all mount state lives on that object rather than on this control.
 */
class PushpakaControl(
    val application: LegendsOfRaavana,
    npcControl: NpcControlAbstract,
    assetManager: AssetManager,
    rootNode: Node,
    mountsRootNode: Node,
    bulletAppState: BulletAppState,
    //common data containers
    _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
): MountControlAbstract(application, npcControl, bulletAppState, _pathFindingMapsContainer, _polygonCheckContainer){

    companion object{
        /**
         * Distance from the next marker, in world units, within which the mount snaps onto that
         * marker and the segment counts as finished.
         */
        val pushpakaMarkerMarginDistance = 3.5f
        /**
         * Upper bound in degrees on the accumulated tilt about the local X axis; also the pitch
         * limit below which tilt may still grow.
         */
        val MAX_TILT_HORIZONTAL_DEGREES = 20f
        /**
         * Multiplier on tpf that sets how fast the yaw and tilt angles accumulate each frame.
         */
        val rotationSpeedFactor = 1.5f
    }

    /**
     * The control builds and owns its mount instance when it is constructed.
     */
    override val mountNPCAbstract: PushpakaMount = PushpakaMount(
        application,
        assetManager,
        rootNode,
        mountsRootNode,
        false
    )

    /**
     * Delegates entirely to the superclass clone; this class copies none of its own fields.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Per-frame entry point; every mount action waits until initialNPCActionDelay reaches 4, which
     * takes about 240 frames at 60 fps.
     */
    override fun controlUpdate(tpf: Float) {
        if(npcControl.initialNPCActionDelay >= 4f){
            if(! npcControl.npcData.npcGameState.isDead){
                if(mountNPCAbstract.mountGameState.isDead){
                    // A dead mount only runs the death or damage handling this frame, so hit
                    // feedback is skipped.
                    onMountDamagedOrDead(tpf)
                }
                else {
                    if (mountNPCAbstract.mountGameState.isShooting){
                    }
                    //check for hit by player
                    if (mountNPCAbstract.mountGameState.isHitByPlayer){
                        // The flag is cleared right after the bar is shown, so each hit updates
                        // the bar once and not on every later frame.
                        mountNPCAbstract.updateAndShowMountHealthBarOnHit(appMain)
                        mountNPCAbstract.mountGameState.isHitByPlayer = false
                    }
                }
            }
            //check for regeneration of health for unattached mount
            if (! mountNPCAbstract.mountGameState.isAttachedToNPC){
                //sattwic regeneration:)
                mountNPCAbstract.mountGameState.currentHealth+=(200f*tpf)
                // Regeneration is 200 health per second, independent of the death checks above; at
                // tpf 0.016 it adds 3.2, and the clamp stops it at MAX_HEALTH.
                if(mountNPCAbstract.mountGameState.currentHealth > mountNPCAbstract.mountGameState.MAX_HEALTH) mountNPCAbstract.mountGameState.currentHealth = mountNPCAbstract.mountGameState.MAX_HEALTH
            }
        }
        //update initial delay
        if (npcControl.initialNPCActionDelay > 10f) npcControl.initialNPCActionDelay = 10f
        else if (tpf > 1f) npcControl.initialNPCActionDelay += (1f / 60f)
        else npcControl.initialNPCActionDelay += tpf
    }
    override fun onMountDamagedOrDead(tpf: Float){ mountNPCAbstract.onMountDeadOrDamaged(npcControl, tpf)}
    /**
     * Does nothing unless the physics control and both marker positions are non-null and the mount
     * is attached. Position is recomputed from the start marker and the distance accumulated so
     * far, not stepped from the last position.
     */
    override fun runMountBetweenMarkers(
        currentMarker: Int?,
        currentMarkerPos: Vector3f?,
        nextMarker: Int?,
        nextMarkerPos: Vector3f?,
        speedFactor: Float,
        tpf: Float
    ) {
        if(mountNPCAbstract.mountPhysicsControl != null && currentMarkerPos != null && nextMarkerPos != null) {
            if(mountNPCAbstract.mountGameState.isAttachedToNPC) {
                // Still moving while farther than 3.5 units from the next marker; otherwise the
                // else branch finishes the segment.
                if (mountNPCAbstract.mountHolderNode.worldTranslation.distance(nextMarkerPos) > pushpakaMarkerMarginDistance) {
                    mountNPCAbstract.mountGameState.mountRunTimeSinceLastMarker += tpf
                    // Distance travelled grows by speedFactor units per second; with speedFactor
                    // 10 and tpf 0.02 it grows by 0.2 this frame.
                    mountNPCAbstract.mountGameState.mountAccumulatedRunLengthSinceLastMarker += (speedFactor * tpf)
                    // -1 marks the path length as unset, so it is measured once per segment from
                    // the two marker positions.
                    if (mountNPCAbstract.mountGameState.currentMountPathLength == -1f) mountNPCAbstract.mountGameState.currentMountPathLength =
                        nextMarkerPos.distance(currentMarkerPos)
                    // Both markers are fixed for the segment, so this direction stays the same on
                    // every frame of it.
                    val direction = (nextMarkerPos.subtract(currentMarkerPos)).normalize()
                    mountNPCAbstract.mountHolderNode.localTranslation =
                        currentMarkerPos.add(direction.mult(mountNPCAbstract.mountGameState.mountAccumulatedRunLengthSinceLastMarker))

                    // An escaping mount faces along its direction of travel; otherwise it turns
                    // toward the player.
                    if (mountNPCAbstract.isEscaping) facePushpakaTowardsPlayer(tpf, direction)
                    else facePushpakaTowardsPlayer(tpf)
                    //update audio node status
                    if (mountNPCAbstract.pushpakaFlightAudio.status != AudioSource.Status.Playing) mountNPCAbstract.pushpakaFlightAudio.play()
                    // The flight sound follows the mount's position and rotation every moving
                    // frame.
                    mountNPCAbstract.pushpakaFlightAudio.apply {
                        localTranslation = mountNPCAbstract.mountHolderNode.localTranslation
                        localRotation = mountNPCAbstract.mountHolderNode.localRotation
                    }
                }
                else {
                    // Snaps exactly onto the marker, adopts it as current and clears nextMarker
                    // and the counters so the caller can choose the next segment.
                    mountNPCAbstract.mountHolderNode.localTranslation =
                        nextMarkerPos
                    mountNPCAbstract.mountGameState.currentMarker = nextMarker
                    mountNPCAbstract.mountGameState.mountRunTimeSinceLastMarker = 0f
                    mountNPCAbstract.mountGameState.nextMarker = null
                    mountNPCAbstract.mountGameState.mountAccumulatedRunLengthSinceLastMarker = 0f
                }
            }
        }
    }
    /**
     * Turns the mount's holder node toward the player, or along givenNormalizeDirection when one
     * is passed, by easing stored yaw and tilt angles rather than setting the rotation directly.
     */
    fun facePushpakaTowardsPlayer(
        tpf: Float,
        givenNormalizeDirection: Vector3f? = null,
    ){
        val playersNpcData = application.playerCharacterControl.npcData
        val isPlayerMounted = playersNpcData.npcGameState.isMounted
        val playersHolderNode = playersNpcData.holderNode
        // When the player is mounted, the first child of the player's holder node gives the world
        // position; otherwise the holder's local translation is used.
        val playerRealPos = if(isPlayerMounted) playersHolderNode.getChild(0).worldTranslation else playersHolderNode.localTranslation
        val normalizeDirection = givenNormalizeDirection?: playerRealPos.subtract(mountNPCAbstract.mountHolderNode.worldTranslation).normalize()
        // Yaw is worked out on the horizontal plane only, so the direction's height is dropped.
        val normalizeDirXZ = Vector3f(normalizeDirection.x, 0f, normalizeDirection.z).normalize()
        //rotate NPC model to realign its rotation to the direction
        val localAxes = arrayOf( Vector3f(0f,0f,0f), Vector3f(0f,0f,0f), Vector3f(0f,0f,0f))
        // Index 2 of the filled axes is the node's local Z axis, treated as forward.
        mountNPCAbstract.mountHolderNode.localRotation.toAxes(localAxes)
        //getting the right direction for rotation (index 2 is the local forward axis)
        var rotationAngle = localAxes[2].angleBetween(normalizeDirXZ)
        // The angle between forward and its horizontal projection is the current unsigned pitch of
        // the mount, used for tilt.
        val horizontalLocalForward = Vector3f(localAxes[2].x, 0f, localAxes[2].z).normalize()
        val angleWith = horizontalLocalForward.angleBetween(localAxes[2])
        var sign= 0f
        // The Y of the cross product gives which side the target is on. Forward (0,0,1) and target
        // (1,0,0) give cross Y -1, so sign is 1 and the angle stays positive; target (-1,0,0)
        // makes it negative.
        try { sign=-normalizeDirXZ.cross(localAxes[2]).y } catch (_: Exception){}
        if(sign<0f) rotationAngle = -rotationAngle
        //prepare rotation to be applied
        var toBeRotation = Quaternion()
        var toBeRotationTilt = Quaternion()
        //mount align rotation
        if (abs(rotationAngle * FastMath.RAD_TO_DEG) > 5f) mountNPCAbstract.mountAlignAngleInRadian+= rotationSpeedFactor * tpf * rotationAngle
        // The rotation is rebuilt from scratch every call from the stored yaw angle, not composed
        // onto the node's current rotation.
        toBeRotation.multLocal(Quaternion().fromAngleAxis(mountNPCAbstract.mountAlignAngleInRadian, Vector3f.UNIT_Y))
        //mount tilt rotation
        val angleX = abs(angleWith * FastMath.RAD_TO_DEG) // convert -ve angle to +ve
        // Tilt starts with a fixed step of 1.5 * tpf * 20 degrees (about 0.0084 rad at tpf 0.016).
        // After that it grows by a step proportional to the current pitch, and it stops once it
        // reaches 20 degrees.
        if ((angleX < MAX_TILT_HORIZONTAL_DEGREES || mountNPCAbstract.mountTiltAngleInRadian == 0f)){
            if (mountNPCAbstract.mountTiltAngleInRadian * FastMath.RAD_TO_DEG < MAX_TILT_HORIZONTAL_DEGREES){
                mountNPCAbstract.mountTiltAngleInRadian += (if (mountNPCAbstract.mountTiltAngleInRadian == 0f)
                    rotationSpeedFactor * tpf * MAX_TILT_HORIZONTAL_DEGREES * FastMath.DEG_TO_RAD
                else rotationSpeedFactor * tpf * angleWith)
            }
        }
        toBeRotationTilt.multLocal(Quaternion().fromAngleAxis(mountNPCAbstract.mountTiltAngleInRadian, Vector3f.UNIT_X))
        // Tilt about X is applied after yaw, so it pitches the mount about its already turned side
        // axis.
        if(! toBeRotationTilt.isIdentity) toBeRotation = toBeRotation.mult(toBeRotationTilt)
        // With both angles zero the node keeps whatever rotation it already had.
        if(! toBeRotation.isIdentity) mountNPCAbstract.mountHolderNode.localRotation = toBeRotation
    }
    /**
     * The multi-throw control is created on the first call only, so vfxType has effect only then.
     * Each call either starts aiming or fires, and when the multi-throw completes the shooting
     * flags are reset.
     */
    override fun shootFromMountBetweenMarkers(tpf: Float,
                                              direction: Vector3f,
                                              vfxType: VFXType,
    ){
        if(mountNPCAbstract.multiVfxThrowControl == null){
            mountNPCAbstract.multiVfxThrowControl = MountNPCAbstract.MountMultiVFXThrowControl(
                application,
                mountNPCAbstract.MAX_NUM_OF_THROW_CONTROL,
                vfxType,
                mountNPCAbstract.multipleMountShootEmitter
            )
            mountNPCAbstract.multiVfxThrowControl?.createThrowables(
                null, null, mountNPCAbstract = mountNPCAbstract
            )
        }
        mountNPCAbstract.multiVfxThrowControl?.run {
            var isAllThrowControlNotConfigured = true
            // Ends true only when no throwable is configured: the first configured one sets it
            // false and the loop breaks. An empty list leaves it true.
            for(aThrowControl  in this.listOfThrowableControl){
                if(isAllThrowControlNotConfigured) isAllThrowControlNotConfigured = !(aThrowControl as MountNPCAbstract.MountThrowableControl).mountCollisionDataConfigured
                else break
            }
            if(!mountNPCAbstract.mountGameState.mountThrowHasBeenCalled) {
                // Aiming runs asynchronously, so firing waits for a later call that finds at least
                // one throwable configured.
                if (isAllThrowControlNotConfigured) configureCollisionData(this)
                else {
                    this.shootMultiThrowables(mountNPCAbstract)
                    if(mountNPCAbstract.pushpakaShootAudio.status != AudioSource.Status.Playing) mountNPCAbstract.pushpakaShootAudio.play()
                }
            }
            // The shoot sound follows the mount every call, even when nothing is fired this call.
            mountNPCAbstract.pushpakaShootAudio.apply {
                localTranslation = mountNPCAbstract.mountHolderNode.localTranslation
                localRotation = mountNPCAbstract.mountHolderNode.localRotation
            }
            if(isMultiThrowCompleted()){
                //reset throw controls to a new single throw
                mountNPCAbstract.mountGameState.isShooting = false
                // Clearing both flags lets the next shooting phase begin a new throw from the
                // aiming step.
                mountNPCAbstract.mountGameState.mountThrowHasBeenCalled = false
            }
        }
    }
    /**
     * Start time in milliseconds of the last detection pass; starting at 0 lets the first call
     * always run.
     */
    var _lastCollisionDetectionTime = 0L
    /**
     * Aims each throwable along its ray, at the nearest obstacle closer than the player or, when
     * none is closer, at the player. A new pass starts when none is running or when 100 ms have
     * passed since the last start. A pass still running is cancelled first.
     */
    fun configureCollisionData(multiVFXThrowControl: MountNPCAbstract.MountMultiVFXThrowControl,
                               detectTerrainToo: Boolean = true,
    ){
        val currentCollisionDetectionTime = Date().time
        val timeSinceLastDetection = (currentCollisionDetectionTime - _lastCollisionDetectionTime)
        val playersNpcData = application.playerCharacterControl.npcData
        if(! isCollisionDetectionInProgress || timeSinceLastDetection >= 100L) {
            //cancel any existing any jobs for collision detection
            mountNPCAbstract.mountCollisionDetectionScope.coroutineContext.cancelChildren()
            isCollisionDetectionInProgress = true
            _lastCollisionDetectionTime = Date().time
            // The player position and the distance and direction below are captured on the calling
            // thread before the coroutine starts, so every ray of a pass uses one snapshot.
            val playerRealPos = if (playersNpcData.npcGameState.isMounted) try {
                playersNpcData.holderNode.getChild(0).worldTranslation
            } catch (e: Exception) {
                playersNpcData.holderNode.localTranslation
            }
            else playersNpcData.holderNode.localTranslation
            //compute the distance and direction
            val distanceFrontRay = mountNPCAbstract.mountHolderNode.worldTranslation.distance(playerRealPos)
            val centralDirection =
                (playerRealPos.subtract(mountNPCAbstract.mountHolderNode.worldTranslation)).normalize()
            //prepare callable jobs for building and terrain collision detection
            mountNPCAbstract.mountCollisionDetectionScope.launch {
                // The outer coroutine waits for this job and only then clears the in-progress
                // flag.
                val collisionDetectionJobs = mountNPCAbstract.mountCollisionDetectionScope.launch {
                    try {
                        //configure direction and target of each throwable
                        for (indexedThrowControl in multiVFXThrowControl.listOfThrowableControl.withIndex()) {
                            val rotationMatrix = Matrix3f()
                            // Index 0 is the straight ray, index 1 is turned +0.05235988 rad (3
                            // degrees) about Y, and any higher index uses the -3 degree ray.
                            val normalizeDirection = when (indexedThrowControl.index) {
                                0 -> centralDirection
                                1 -> { //right ray (3 degree)
                                    rotationMatrix.fromAngleNormalAxis(
                                        0.05235988f,
                                        Vector3f.UNIT_Y
                                    )
                                    rotationMatrix.mult(centralDirection)
                                }

                                else -> { //left ray (-3 degree)
                                    rotationMatrix.fromAngleNormalAxis(
                                        -0.05235988f,
                                        Vector3f.UNIT_Y
                                    )
                                    rotationMatrix.mult(centralDirection)
                                }
                            }
                            //acquire callable jobs to run on GUI thread during onUpdate frames
                            val buildingAndNPCCollisionDetectionJob =
                                application.enqueue(
                                    application.detectCollisionForMountNPCByCallable(
                                        mountNPCAbstract,
                                        normalizeDirection,
                                        application.levelSceneRootNode
                                    )
                                ).get()
                            // Each detection result has the shape ((hit, distance), hit position).
                            val buildingAndNPCCollisionPos =
                                Pair(Pair(false, Float.POSITIVE_INFINITY), null)
                            var finalCollisionPos: Pair<Pair<Boolean, Float>, Vector3f?>? = null
                            // collect collision detection data from callables
                            //becoz callable was enqueued, we expect safe shared data
                            finalCollisionPos = application.enqueue(Callable {
                                if (buildingAndNPCCollisionDetectionJob.first.first && buildingAndNPCCollisionDetectionJob.first.second < distanceFrontRay) {
                                    buildingAndNPCCollisionDetectionJob
                                } else null
                            }).get()
                            if (detectTerrainToo) {
                                val terrainCollisionPos = application.enqueue(
                                    application.detectCollisionForMountNPCByCallable(
                                        mountNPCAbstract,
                                        normalizeDirection,
                                        application.levelTerrainRootNode
                                    )
                                ).get()
                                // A terrain hit replaces an earlier hit only if it is nearer, and
                                // stands alone only if it is nearer than the player.
                                if (terrainCollisionPos.first.first) {
                                    //keep the nearer collision if one was already found
                                    val nonNullFinalCollisionPos = finalCollisionPos
                                    if (nonNullFinalCollisionPos != null
                                    ) {
                                        if (terrainCollisionPos.first.second < nonNullFinalCollisionPos.first.second)
                                            finalCollisionPos = terrainCollisionPos
                                    } else {
                                        if (terrainCollisionPos.first.second < distanceFrontRay) {
                                            finalCollisionPos = terrainCollisionPos
                                        }
                                    }
                                }
                            } else {
                                // Without terrain, the building result is accepted whenever its
                                // distance is below the player's distance.
                                if (buildingAndNPCCollisionDetectionJob.first.second < distanceFrontRay) {
                                    finalCollisionPos = buildingAndNPCCollisionDetectionJob
                                }
                            }
                            if (multiVFXThrowControl.listOfThrowableControl[indexedThrowControl.index] != null) {
                                // No obstacle in the way: target the player's position raised 1.5
                                // units, cloned so later changes to that vector do not move the
                                // target.
                                if (finalCollisionPos == null) {
                                    application.enqueue {
                                        multiVFXThrowControl.configureThrowableDirectionAndTarget(
                                            indexedThrowControl.index,
                                            mountNPCAbstract.mountHolderNode.worldTranslation,
                                            normalizeDirection,
                                            Pair(Pair(true, distanceFrontRay), playerRealPos.add(0f,1.5f,0f).clone()),
                                            playersNpcData.holderNode,
                                            playersNpcData.npcGameState
                                        )
                                    }
                                } else{
                                    // Otherwise the throwable is aimed at the nearest obstacle
                                    // hit. Both setups are queued for the application thread and
                                    // not waited on.
                                    application.enqueue {
                                        multiVFXThrowControl.configureThrowableDirectionAndTarget(
                                            indexedThrowControl.index,
                                            mountNPCAbstract.mountHolderNode.worldTranslation,
                                            normalizeDirection,
                                            finalCollisionPos,
                                        )
                                    }
                                }
                            }
                        } //end of for loop
                    }catch (e: UnsupportedOperationException){
                    }
                }
                // The flag is cleared only after the whole pass finishes; a pass cancelled by a
                // newer one leaves the flag to that newer pass.
                collisionDetectionJobs.join()
                isCollisionDetectionInProgress = false
            }
        }
    }

    /**
     * Adds nothing to the superclass initialisation.
     */
    override fun initializeMountControl() {
        super.initializeMountControl()
    }
}
