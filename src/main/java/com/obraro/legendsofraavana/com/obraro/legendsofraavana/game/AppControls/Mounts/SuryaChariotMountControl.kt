package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts

import com.jme3.asset.AssetManager
import com.jme3.audio.AudioSource
import com.jme3.bullet.BulletAppState
import com.jme3.math.Matrix3f
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.SuryaChariotMount
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.util.Date
import java.util.concurrent.Callable
import kotlin.math.abs

/**
 * Drives the flying chariot mount. It steps the chariot between chariot markers, turns it toward
 * the player, and rolls for and fires a fan volley. On death it drops the wreck and returns the
 * rider to a SuryaDeva marker.
 */
class SuryaChariotMountControl(
    val application: LegendsOfRaavana,
    npcControl: NpcControlAbstract,
    assetManager: AssetManager,
    rootNode: Node,
    mountsRootNode: Node,
    bulletAppState: BulletAppState,
    _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer
) :
    MountControlAbstract(application, npcControl, bulletAppState, _pathFindingMapsContainer, _polygonCheckContainer) {

    override val mountNPCAbstract: MountNPCAbstract = SuryaChariotMount(application, assetManager, rootNode, mountsRootNode, false)
    /**
     * Filled each frame by toAxes with the holder's local X, Y and Z axes; index 2 is the forward
     * direction compared against the player.
     */
    val chariotAxes = Array(3) {Vector3f(0.0f, 0.0f, 1.0f)}
    /**
     * Wall-clock milliseconds of the last detection launch; starting at 0 lets the first call pass
     * the 100 ms check.
     */
    var _lastCollisionDetectionTime = 0L

    companion object {
        /**
         * In seconds; compared with chariotDetachTime, which accumulates tpf.
         */
        const val CHARIOT_DETACH_TIME = 7.0f
        /**
         * World-space y at or below which the falling wreck stops.
         */
        const val CHARIOT_BOTTOM_Threshold = 200.0f
        /**
         * 4° in radians; smaller angles to the player cause no turn.
         */
        const val angleThreshold = 0.06981317f
        /**
         * World units per second along the marker segment.
         */
        const val mountSpeedFactor = 8.5f
        const val mountRotationSpeedFactor = 1.0f
        const val chakraFastSpeedFactor = 40.0f
        const val chakraSlowSpeedFactor = 15.0f
        /**
         * In world units; a marker counts as reached within this distance.
         */
        const val maxDistanceMargin = 3.0f
    }

    /**
     * Maps each chariot marker (keys 1 to 12) to the SuryaDeva marker where the NPC lands when the
     * chariot dies.
     */
    val suryaDevaMarkerFromMount = mapOf<Int, Int>(
        1 to 82,
        2 to 82,
        3 to 37,
        4 to 83,
        5 to 53,
        6 to 80,
        7 to 80,
        8 to 81,
        9 to 70,
        10 to 71,
        11 to 70,
        12 to 78
    )

    override fun clone(): Any {
        return super.clone()
    }

    override fun controlUpdate(tpf: Float) {
        //npc should be having an initial delay to get settled in the level, post their loading.
        if(npcControl.initialNPCActionDelay >= 4.0f) {
            if(npcControl.npcData.npcGameState.isMounted) {

                //setting an upper limit to tpf. To lower slower with game object
                val effectiveTPF: Float = if (tpf < 0.5f) tpf else {
                    0.5f
                }

                if(mountNPCAbstract.mountGameState.isDead) {
                    onMountDamagedOrDead(effectiveTPF)
                } else {
                    //move the chariot along its marker path
                    moveTheMountBetweenMarkers(effectiveTPF)

                    // The shot and the chakra spin use the raw tpf, not the capped value. The
                    // chakra spins at 40 rad/s while shooting and 15 rad/s otherwise.
                    if(mountNPCAbstract.mountGameState.isShooting) {
                        //shoot VFX towards player, if player is not dead
                        if(!application.playerCharacterControl.npcData.npcGameState.isDead && !application.levelTransitionInProgress) {
                            shootFromMountBetweenMarkers(tpf, Vector3f(0.0f, 0.0f, 1.0f), mountNPCAbstract.vfxType)
                        }

                        //if the chariot is in shooting state, start chakra spinning as well
                        (mountNPCAbstract as SuryaChariotMount).chakraNode.rotate(0.0f, chakraFastSpeedFactor * tpf, 0.0f)
                    } else {
                        //if the chariot is not shooting, spin the chakra at slow speed
                        (mountNPCAbstract as SuryaChariotMount).chakraNode.rotate(0.0f, chakraSlowSpeedFactor * tpf, 0.0f)
                    }
                }
            } else if(mountNPCAbstract.mountGameState.isDead &&
                (mountNPCAbstract as SuryaChariotMount).chariotDetachTime > CHARIOT_DETACH_TIME) {
                //after the npc has left, let the wreck finish its fall and come to rest
                onMountDamagedOrDead(if (tpf < 0.5f) tpf else 0.5f)
            }

            // Checked outside the isMounted test, so hits keep updating the health bar after the
            // NPC has left the mount.
            if(mountNPCAbstract.mountGameState.isHitByPlayer) {
                mountNPCAbstract.updateAndShowMountHealthBarOnHit(appMain)
                //reset the hit by player toggle
                mountNPCAbstract.mountGameState.isHitByPlayer = false
            }
        }

        // Past 10, the delay is pinned back to 10, keeping the ≥ 4 gate open without letting the
        // value grow. Below that, a frame longer than 1 s adds only 1/60 s, so a slow loading
        // frame cannot skip the 4 s settle time.
        if(npcControl.initialNPCActionDelay > 10.0f) {
            //update to npcControl can be stopped at this point as the npc has been initiated
            //Update to PolyGroup (to understand if player is indoor or outdoor) can also be stopped
            npcControl.initialNPCActionDelay = 10.0f
        }
        else {
            //at the beginning of the level, tpf can be terrible
            // this may cause npc to walk slower than designed
            // intro screen time and loading time can contribute to slower user experience
            if(tpf > 1.0f) {
                //this means the tpf is really off the mark.
                //we assume 60 fps equivalent for this mount
                npcControl.initialNPCActionDelay += 1.0f/60.0f
            }
            else {
                npcControl.initialNPCActionDelay += tpf
            }
        }
    }

    override fun onMountDamagedOrDead(tpf: Float) {
        //present a damaged and wrecked chariot if mount is dead
        mountNPCAbstract.mountPhysicsControl?.also {
            // chariotDetachTime grows by tpf on every call, so for the first 7 s the wreck falls.
            if((mountNPCAbstract as SuryaChariotMount).chariotDetachTime <= CHARIOT_DETACH_TIME) {
                // This check makes the switch to a dynamic body, and the marker pick, happen once.
                // Before turning dynamic, the body is moved to the holder's world position so the
                // fall starts where the chariot was drawn.
                if(it.isKinematic) {
                    //for the detach time do a fall with gravity to present a broken down effect
                    it.isKinematic = false

                    //reset the internal location of the mount physics control to match its owner location
                    it.setPhysicsLocation((mountNPCAbstract as SuryaChariotMount).mountHolderNode.worldTranslation)

                    // The fallbacks make sure the NPC always gets a marker: nextMarker, then
                    // currentMarker, then a random key. A key missing from the map yields a random
                    // SuryaDeva marker.
                    val targetMarker = (mountNPCAbstract as SuryaChariotMount).mountGameState.nextMarker
                        ?: (mountNPCAbstract as SuryaChariotMount).mountGameState.currentMarker
                                ?: suryaDevaMarkerFromMount.keys.random()

                    //the suryaDeva marker matching the chariot marker becomes the current marker of the npc
                    npcControl.npcData.npcGameState.currentMarker = suryaDevaMarkerFromMount[targetMarker] ?: suryaDevaMarkerFromMount.values.random()
                }
            }
            else {
                // Runs after the 7 s fall. isMounted is cleared only when the NPC marker has a
                // position in markersMap; otherwise this branch repeats on the next frame.
                if(npcControl.npcData.npcGameState.isMounted) {
                    //detach time is over, remove the npc from the mount
                    (mountNPCAbstract as SuryaChariotMount).detachNPCFromMount(npcControl.npcData)

                    val npcMarkerPos = pathFindingMapsContainer.markersMap[npcControl.npcData.npcGameState.currentMarker]
                    npcMarkerPos?.also {
                        npcControl.npcData.walkControl.warp(it)
                        npcControl.npcData.npcGameState.also { gState ->
                            gState.currentMarkerPos = npcMarkerPos
                            gState.nextMarkerPos = null
                            gState.nextMarker = null
                            gState.isMounted = false
                        }
                    }
                }
                else {
                    // After the NPC is off, the wreck keeps falling until its holder is at or
                    // below y = 200, then its physics is frozen and disabled.
                    if((mountNPCAbstract as SuryaChariotMount).mountHolderNode.worldTranslation.y <= CHARIOT_BOTTOM_Threshold) {
                        //chariot has reached the bottom, disable its physics
                        it.isKinematic = true
                        it.isEnabled = false
                    }
                }
            }

            (mountNPCAbstract as SuryaChariotMount).chariotDetachTime += tpf
        }
    }

    private fun moveTheMountBetweenMarkers(tpf: Float) {
        //rotate the chariot so that it faces the player
        val playerPos = application.playerCharacterControl.npcData.holderNode.localTranslation

        //as mount holder node is rotated and moved around
        //we can count on this for rotation related calculations
        mountNPCAbstract.mountHolderNode.localRotation.toAxes(chariotAxes)

        // findNextChariotMarker stores its pick in mountGameState.nextMarker instead of returning
        // it, so the value is read back. It stays null when currentMarker is null, and then the
        // chariot does not translate this frame.
        val nextMarker = if ((mountNPCAbstract as SuryaChariotMount).mountGameState.nextMarker == null) {
            //if the next marker is null we will try to rebuild the marker by using current marker.
            //if the current marker is also null, this chariot cannot be moved between markers.
            findNextChariotMarker((mountNPCAbstract as SuryaChariotMount).mountGameState.currentMarker)
            //we will proceed forward with the locally set value
            mountNPCAbstract.mountGameState.nextMarker
        } else { (mountNPCAbstract as SuryaChariotMount).mountGameState.nextMarker }

        val nextMarkerPos = if(nextMarker != null) (mountNPCAbstract as SuryaChariotMount).chariotMarkerMap[nextMarker] else null

        val currentMarkerPos = if((mountNPCAbstract as SuryaChariotMount).mountGameState.currentMarker != null)
            (mountNPCAbstract as SuryaChariotMount).chariotMarkerMap[(mountNPCAbstract as SuryaChariotMount).mountGameState.currentMarker]
        else null
        // With either marker position missing the chariot stays put, but the audio placement, the
        // turn toward the player and the shoot roll below still run.
        if(currentMarkerPos!= null && nextMarkerPos != null) {
            // The direction comes from the segment between markers, not from the node's current
            // position, so the chariot keeps to the marker line.
            val nDir = nextMarkerPos.subtract(currentMarkerPos).normalize()

            //move it along the direction
            (mountNPCAbstract as SuryaChariotMount).mountHolderNode.localTranslation =
                        (mountNPCAbstract as SuryaChariotMount).mountHolderNode.localTranslation.add(
                            nDir.mult(mountSpeedFactor * tpf))

            (mountNPCAbstract as SuryaChariotMount).mountGameState.also {
                // At 60 fps (tpf ≈ 0.0167), each step adds 8.5 × 0.0167 ≈ 0.14 units to the run
                // length.
                it.mountRunTimeSinceLastMarker += tpf
                it.mountAccumulatedRunLengthSinceLastMarker += (mountSpeedFactor * tpf)
                //update mountPathLength and mountDir, if it is not yet set
                if(it.currentMountPathLength == -1.0f) {
                    it.currentMountPathLength = nextMarkerPos.distance(currentMarkerPos)
                }
                if(it.currentMountDir == null) {
                    it.currentMountDir = nDir
                }
            }

            //check if the mount has reached near enough to the target marker
            if((mountNPCAbstract as SuryaChariotMount).mountHolderNode.localTranslation.distance(nextMarkerPos) <= maxDistanceMargin) {
                //mount has reached near enough to the marker, we need to go to the next marker
                // now as we have reached the target marker
                // let us now set this to currentMarker
                // and clear the nextMarker value, as we will have to calculate it again
                // rather, if we do it at the beginning of the routine
                // we might miss any update on currentMarker value during, these function calls.

                //the current holder position should now be set to the marker position.
                (mountNPCAbstract as SuryaChariotMount).mountHolderNode.localTranslation = nextMarkerPos

                (mountNPCAbstract as SuryaChariotMount).mountGameState.also {
                    // Clearing nextMarker makes the next frame pick a new target starting from the
                    // marker just reached.
                    it.currentMarker = it.nextMarker
                    it.nextMarker = null
                }
            }

            //play the chariot flight sound on every update call
            if((mountNPCAbstract as SuryaChariotMount).chariotFlightAudio.status != AudioSource.Status.Playing) {
                (mountNPCAbstract as SuryaChariotMount).chariotFlightAudio.play()
            }
        }

        (mountNPCAbstract as SuryaChariotMount).chariotFlightAudio.also {
            it.localTranslation = (mountNPCAbstract as SuryaChariotMount).mountHolderNode.localTranslation
            it.localRotation = (mountNPCAbstract as SuryaChariotMount).mountHolderNode.localRotation
        }

        //the chariot Axes array is just the axes matrix retrieved from local holder node.
        //if we are going to use this again we must update it again using the updated holder node rotation
        val mRot = Vector3f(chariotAxes[2].x, 0.0f, chariotAxes[2].z).normalize()

        //playerPos and chariot rotation should only differ by the yAxis rotation angle.
        //rotation on any other axis is supposed to be a tilt
        //and must not be considered here.

        val relativePos = playerPos.subtract((mountNPCAbstract as SuryaChariotMount).mountHolderNode.worldTranslation)

        //for this vector which determines the direction of player from mount, we only need the XZ directions
        val playerHorizontalDir = Vector3f(relativePos.x, 0.0f, relativePos.z).normalize()

        // angleBetween gives an unsigned angle, so the y of the cross product below picks the turn
        // direction.
        val chariotRotAngle = abs(mRot.angleBetween(playerHorizontalDir))

        // The turn step is proportional to the remaining angle: at 90° (1.571 rad) and tpf 0.0167
        // it turns about 0.026 rad this frame, so the turn slows as it closes in. Tilt grows by 1
        // rad/s up to about 0.314 rad.
        if(chariotRotAngle >= angleThreshold) {
            //the chariot must start to rotate to face the player
            val chariotRotCross = mRot.cross(playerHorizontalDir)

            //rotate as much as angle difference with player
            if(chariotRotCross.y > 0) {
                (mountNPCAbstract as SuryaChariotMount).mountYAxisAngleInRadian +=
                    (mountRotationSpeedFactor * tpf * chariotRotAngle)
            }
            else {
                (mountNPCAbstract as SuryaChariotMount).mountYAxisAngleInRadian -=
                    (mountRotationSpeedFactor * tpf * chariotRotAngle)
            }

            //perform tilt along x-axis, up to 18 degrees
            if((mountNPCAbstract as SuryaChariotMount).mountTiltAngleInRadian <= 0.31415927f) {
                (mountNPCAbstract as SuryaChariotMount).mountTiltAngleInRadian += (1.0f * tpf)
            }

            //set this in YAxis
            (mountNPCAbstract as SuryaChariotMount).mountHolderNode.localRotation =
                Quaternion().fromAngleAxis((mountNPCAbstract as SuryaChariotMount).mountYAxisAngleInRadian, Vector3f.UNIT_Y).mult(
                    Quaternion().fromAngleAxis((mountNPCAbstract as SuryaChariotMount).mountTiltAngleInRadian, Vector3f.UNIT_X)
                )
        }

        chariotShootDecideHelper(mountNPCAbstract.multiVfxThrowControl)
    }

    /**
     * Picks the next marker at random from one of four maps. The map is chosen by whether
     * currentPolyGroup is 4 and whether cMarker is a key of chariotPathInsidePalace. The !! throws
     * if cMarker is missing from the chosen map, and random() throws if its list is empty.
     */
    private fun findNextChariotMarker(cMarker: Int?) {
        //validate the numbers in the Markers created for ChariotMap and ChariotMarker, all over the level.
        if (cMarker != null) {
            val inPalace = (mountNPCAbstract as SuryaChariotMount).chariotPathInsidePalace.keys.contains(cMarker)

            //in case there is only one way, in future if the logic needs addition of new paths
            //it will be easy to add here.
            (mountNPCAbstract as SuryaChariotMount).mountGameState.nextMarker = if (polygonCheckContainer.currentPolyGroup.get() != 4) { //players are outside palace

                if (inPalace) {
                    (mountNPCAbstract as SuryaChariotMount).chariotPathFromPalaceToOutside[cMarker]!!.random()

                } else {
                    (mountNPCAbstract as SuryaChariotMount).chariotPathOutside[cMarker]!!.random()

                }
            } else {
                //players in inside the palace
                if (inPalace) {
                    (mountNPCAbstract as SuryaChariotMount).chariotPathInsidePalace[cMarker]!!.random()
                } else {
                    (mountNPCAbstract as SuryaChariotMount).chariotPathToPalace[cMarker]!!.random()
                }
            }
        }
    }

    private fun chariotShootDecideHelper(multiVFXThrowControl: MountNPCAbstract.MountMultiVFXThrowControl?) {
        // (0..30) has 31 values, so each frame starts shooting with a 1 in 31 chance. At 60 fps
        // that is about two successes per second, and the rate scales with frame rate. The roll
        // has no effect while a multi throw is still running.
        if((0..30).random() == 8) {
            //start shooting at certain intervals
            if(multiVFXThrowControl == null || multiVFXThrowControl.isMultiThrowCompleted()) {
                mountNPCAbstract.mountGameState.isShooting = true
            }
        }
    }


    override fun shootFromMountBetweenMarkers(tpf: Float, direction: Vector3f, vfxType: VFXType) {

        //shoot a 3 way shot at certain intervals
        //the number of throwable to be used for a throw needs to be accommodated in cache
        if(mountNPCAbstract.multiVfxThrowControl == null) {
            // Created on the first shot with MAX_NUM_OF_THROW_CONTROL throwables, which
            // configureCollisionData later aims one by one.
            mountNPCAbstract.multiVfxThrowControl = MountNPCAbstract.MountMultiVFXThrowControl(
                application,
                mountNPCAbstract.MAX_NUM_OF_THROW_CONTROL,
                vfxType,
                mountNPCAbstract.multipleMountShootEmitter)
            mountNPCAbstract.multiVfxThrowControl?.createThrowables(null, null, mountNPCAbstract)
        }

        mountNPCAbstract.multiVfxThrowControl?.also { multiVFXThrowControl ->
            var hasCollisionDataForMountNotConfigured = true
            // Stays true only when no throwable in the list has mountCollisionDataConfigured.
            multiVFXThrowControl.listOfThrowableControl.forEach {
                if(hasCollisionDataForMountNotConfigured && it.mountCollisionDataConfigured) {
                    hasCollisionDataForMountNotConfigured = false
                }
            }

            // Two phases across frames: while no throwable has collision data, detection is
            // requested; once any throwable has it, the throw fires. Both are skipped once
            // mountThrowHasBeenCalled is true.
            if(!mountNPCAbstract.mountGameState.mountThrowHasBeenCalled && hasCollisionDataForMountNotConfigured) {
                configureCollisionData(multiVFXThrowControl) //this is for multiShoot
            }
            else if (!mountNPCAbstract.mountGameState.mountThrowHasBeenCalled && !hasCollisionDataForMountNotConfigured) {
                //NPC mounts basically have  pre configured Multi Throw Control
                //its shoot direction is saved here in some cached location
                multiVFXThrowControl.shootMultiThrowables(mountNPCAbstract)

                //play the chariot shoot sound on every update call
                val chariotShootAudio = (mountNPCAbstract as SuryaChariotMount).chariotShootAudio
                if( chariotShootAudio.status != AudioSource.Status.Playing) {
                    chariotShootAudio.play()
                }
            }

            //keep the chariot shoot sound at the chariot's position
            (mountNPCAbstract as SuryaChariotMount).chariotShootAudio.also {
                it.localTranslation = (mountNPCAbstract as SuryaChariotMount).mountHolderNode.localTranslation
                it.localRotation = (mountNPCAbstract as SuryaChariotMount).mountHolderNode.localRotation
            }

            //once the multi throw is completed, reset the shooting state
            if(multiVFXThrowControl.isMultiThrowCompleted()) {
                (mountNPCAbstract as SuryaChariotMount).mountGameState.isShooting = false
                (mountNPCAbstract as SuryaChariotMount).mountGameState.mountThrowHasBeenCalled = false
            }
        }
    }

    /**
     * Aims each throwable from a coroutine. It raycasts against the scene and, when
     * detectTerrainToo is set, the terrain, then hands the result back to the render thread.
     */
    fun configureCollisionData(multiVFXThrowControl: MountNPCAbstract.MountMultiVFXThrowControl,
                               detectTerrainToo: Boolean = true) {

        val timeDiffFromLastCall = Date().time - _lastCollisionDetectionTime
        val npcData = application.playerCharacterControl.npcData

        // Runs when no detection is in progress, or when the last launch is at least 100 ms old;
        // in the second case the in-flight detection is cancelled first and replaced.
        if((!isCollisionDetectionInProgress) || (timeDiffFromLastCall >= 100 )){
            //if two successive call for collision detection is less than 100 ms apart then immediately get aborted.
            //this will save scope from collecting too many job elements that will get cancelled

            //at this point we need to cancel all previous job running on the level terrain detection scope.
            mountNPCAbstract.mountCollisionDetectionScope.coroutineContext.cancelChildren()
            isCollisionDetectionInProgress = true
            _lastCollisionDetectionTime = Date().time

            val targetLocation: Vector3f

            // A mounted player is aimed at through its first child's world position. If the holder
            // has no child, the lookup throws and the holder's local translation is used instead.
            if (npcData.npcGameState.isMounted) {

                targetLocation = try {
                    npcData.holderNode.getChild(0).worldTranslation
                }
                catch (e: Exception) {
                    npcData.holderNode.localTranslation
                }
            } else {
                targetLocation = npcData.holderNode.localTranslation
            }

            // npcDistance is the range cut: hits nearer than this are treated as obstacles in
            // front of the player.
            val npcDistance = mountNPCAbstract.mountHolderNode.worldTranslation.distance(targetLocation)
            val shootDir = targetLocation.subtract(mountNPCAbstract.mountHolderNode.worldTranslation).normalize()

            //configuration of collision detection will be done using a separate coroutine
            //that will ensure that all of the collision detection is done at the same time
            //and it also makes sure that other critical and smooth running operations are not impacted.
            mountNPCAbstract.mountCollisionDetectionScope.launch {
                // Launched on the scope itself rather than as a child of this coroutine, so
                // cancelChildren reaches it directly; the outer coroutine only waits for it so it
                // can clear the flag.
                val multipleCollisionJob = mountNPCAbstract.mountCollisionDetectionScope.launch {
                    try {
                        // Index 0 fires along shootDir, index 1 is turned +3° (0.0524 rad) about
                        // Y, and every later index is turned −3°, giving a three-shot fan. A
                        // fourth throwable would repeat the −3° direction.
                        multiVFXThrowControl.listOfThrowableControl.withIndex().forEach {
                            val rotMatrix = Matrix3f()
                            val mShootDir =  when (it.index) {
                                0 -> {
                                    shootDir
                                }
                                1 -> {
                                    rotMatrix.fromAngleNormalAxis(0.05235988f, Vector3f.UNIT_Y)
                                    rotMatrix.mult(shootDir)
                                }
                                else -> {
                                    rotMatrix.fromAngleNormalAxis(-0.05235988f, Vector3f.UNIT_Y)
                                    rotMatrix.mult(shootDir)
                                }
                            }

                            //the basic premise is as follows
                            //if new collision ray has hit before previous one (emitting from the same source)
                            //and if new ray has hit terrain before it hit enemy
                            //make sure that you update npc position data
                            //for the vfx manager to use
                            val currentHit = application
                                .enqueue(application.detectCollisionForMountNPCByCallable(mountNPCAbstract,
                                    mShootDir,
                                    application.levelSceneRootNode)).get() as Pair<Pair<Boolean, Float>?, Vector3f?>
                            val nearestHit: Pair<Pair<Boolean, Float>?, Vector3f?> =
                                Pair(Pair(false, Float.POSITIVE_INFINITY), null)
                            // Each raycast is enqueued on the render thread, and get() blocks this
                            // coroutine's thread until it completes. This variable holds the
                            // nearest blocker found so far for one throwable.
                            var nearestHitFromPreviousThrow: Pair<Pair<Boolean, Float>?, Vector3f?>?

                            nearestHitFromPreviousThrow =
                                application.enqueue(Callable{
                                    // Keeps the scene hit only when it reports a hit nearer than
                                    // the player (npcDistance), so it counts as a blocker;
                                    // otherwise the result is null. first!! requires the raycast
                                    // result to carry the hit pair.
                                    currentHit.takeIf {
                                        val playerNPCPhysRigidBControl = ((it.first!!.second) as Float) < npcDistance
                                        (it.first!!.first) && playerNPCPhysRigidBControl
                                    }
                                }).get() as Pair<Pair<Boolean, Float>?, Vector3f?>?

                            if(detectTerrainToo) {
                                //detect any physical object between the two and if required shoot till that place is reached
                                val collisionWithTerrain = application.enqueue(application.
                                detectCollisionForMountNPCByCallable(mountNPCAbstract,
                                    mShootDir, application.levelTerrainRootNode)).get() as Pair<Pair<Boolean, Float>?, Vector3f?>

                                // A terrain hit replaces the candidate when it is nearer than the
                                // scene blocker, or, with no blocker, when it is nearer than the
                                // player.
                                if(collisionWithTerrain.first!!.first) {
                                    //ray hits either an obstacle or the ground
                                    if(nearestHitFromPreviousThrow == null) {
                                        if(collisionWithTerrain.first!!.second < npcDistance) {
                                            nearestHitFromPreviousThrow = collisionWithTerrain }
                                    } else {
                                        if(collisionWithTerrain.first!!.second  < (nearestHitFromPreviousThrow!!.first!!.second)) {
                                            nearestHitFromPreviousThrow = collisionWithTerrain
                                        }
                                    }
                                }
                            }
                            else {
                                if(currentHit.first!!.second < npcDistance) {
                                    nearestHitFromPreviousThrow = currentHit }
                            }

                            // With no blocker the throw is aimed at the player, 1.5 units above
                            // targetLocation, and gets the player node and state. With a blocker
                            // it ends at the hit and carries no player reference. Both run on the
                            // render thread and are not awaited.
                            ensureActive()
                            if(multiVFXThrowControl.listOfThrowableControl[it.index] != null) {
                                //set the nearest hit as collision data
                                //the target for this throw command has to be set around torso level of the NPC player
                                if(nearestHitFromPreviousThrow == null) {
                                    application.enqueue(Runnable {
                                        multiVFXThrowControl.configureThrowableDirectionAndTarget(it.index,
                                            mountNPCAbstract.mountHolderNode.worldTranslation, mShootDir,
                                            Pair(Pair(true, npcDistance),
                                                targetLocation.add(0.0f, 1.5f, 0.0f).clone()),
                                            npcData.holderNode,
                                            npcData.npcGameState)
                                    })
                                } else {
                                    application.enqueue(Runnable {
                                        multiVFXThrowControl.configureThrowableDirectionAndTarget(it.index,
                                            mountNPCAbstract.mountHolderNode.worldTranslation, mShootDir,
                                            nearestHitFromPreviousThrow,
                                            null,
                                            null)
                                    })
                                }
                            }
                        }
                    }catch (e: UnsupportedOperationException) {
                        //when the app has closed, the above activity cannot be performed
                    }
                }
                // The flag drops only after every throwable has been processed. If this coroutine
                // is cancelled by a later call, the clear below does not run, and the 100 ms rule
                // is what lets the next call through.
                multipleCollisionJob.join()
                isCollisionDetectionInProgress = false
            }
            //END of the multiple collision detection
        }
    }
}
