/*
 * Drives one Airaavat mount ridden by an NPC each frame: it walks the mount from marker to marker,
 * turns it in place toward each new segment, and sometimes stops to fire a shockwave that can hurt
 * the player. controlUpdate is the entry point. Once the NPC's start delay has passed, it sends
 * the mount to the death handling, the shooting routine or the marker walk. State is shared
 * through the mount's game state and the rider's NPC state, which are kept in step: current and
 * next marker, shooting flag, segment length and distance run. Reaching a marker clears the next
 * marker and the alignment flag, so the next frame picks a random successor and turns toward it
 * before moving on.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts

import com.jme3.asset.AssetManager
import com.jme3.audio.AudioSource
import com.jme3.bullet.BulletAppState
import com.jme3.effect.ParticleEmitter
import com.jme3.math.Matrix3f
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.walkDirection
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.AiraavatMount
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.AnimalMounts
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import kotlin.math.abs

class AiraavatControl(
    val application: LegendsOfRaavana, npcControl: NpcControlAbstract,
    assetManager: AssetManager, rootNode: Node, mountsRootNode: Node, bulletAppState: BulletAppState,
    val _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    val _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer
) :
    MountControlAbstract(
        application,
        npcControl,
        bulletAppState,
        _pathFindingMapsContainer,
        _polygonCheckContainer
    ) {
    /**
     * Unit heading from the current marker to the chosen next marker. It is set when a next marker
     * is picked and cleared on arrival, and it is null when no next marker position is known. The
     * alignment turn steers toward it, and the shockwave is aimed along it.
     */
    var newViewDirection: Vector3f? = null

    /**
     * The mount is built once with this control and is used through its AiraavatMount and
     * AnimalMounts views by casts further down.
     */
    override val mountNPCAbstract: MountNPCAbstract =
        AiraavatMount(application, assetManager, rootNode, mountsRootNode, true)

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * The parent setup runs before the rider is attached, so the mount is ready when
     * attachNpcToMount receives this control.
     */
    override fun initializeMountControl() {
        super.initializeMountControl()
        mountNPCAbstract.attachNpcToMount(npcControl.npcData, this)
    }

    /**
     * Nothing happens until the rider's initialNPCActionDelay reaches 4. The delay grows by tpf
     * each frame and is capped at 10. At 60 fps (tpf about 0.0167), that is about 240 frames, or 4
     * seconds, before the mount acts.
     */
    override fun controlUpdate(tpf: Float) {
        if (npcControl.initialNPCActionDelay >= 4f) {
            if (mountNPCAbstract.mountGameState.isDead) {
                onMountDamagedOrDead(tpf)
            } else {
                // Caps the step at 0.1 so a long frame cannot jump the mount far. A tpf of 0.25
                // becomes 0.1, and 0.016 is left unchanged.
                val realisticTpf = if (tpf < 0.1f) tpf else 0.1f
                if (npcControl.npcData.npcGameState.isMounted) {
                    // Looked up from the level's marker map. The value is null when the mount has
                    // no marker or the marker has no entry in the map.
                    val currentMarkerPos =
                        if (mountNPCAbstract.mountGameState.currentMarker != null) _pathFindingMapsContainer.markersMap[mountNPCAbstract.mountGameState.currentMarker] as Vector3f? else null
                    val nextMarkerPos =
                        if (mountNPCAbstract.mountGameState.nextMarker != null) _pathFindingMapsContainer.markersMap[mountNPCAbstract.mountGameState.nextMarker] as Vector3f? else null
                    if (mountNPCAbstract.mountGameState.isShooting) {
                        // With no known heading, the blast is aimed along world +Z.
                        val direction = newViewDirection ?: Vector3f.UNIT_Z
                        // No shot is started or advanced while the player is dead or a level
                        // transition is running, so an attack in progress stays frozen until these
                        // clear.
                        if (!application.playerCharacterControl.npcData.npcGameState.isDead && !appMain.levelTransitionInProgress) {
                            shootFromMountBetweenMarkers(
                                realisticTpf,
                                direction,
                                mountNPCAbstract.vfxType
                            )
                        }
                    } else {
                        runMountBetweenMarkers(
                            mountNPCAbstract.mountGameState.currentMarker,
                            currentMarkerPos,
                            mountNPCAbstract.mountGameState.nextMarker,
                            nextMarkerPos,
                            walkSpeedFactor,
                            realisticTpf
                        )
                    }
                }
                // The health bar is refreshed once per registered hit, because the flag is cleared
                // right after.
                if (mountNPCAbstract.mountGameState.isHitByPlayer) {
                    mountNPCAbstract.updateAndShowMountHealthBarOnHit(appMain)
                    mountNPCAbstract.mountGameState.isHitByPlayer = false
                }
            }
        }
        if (npcControl.initialNPCActionDelay > 10f) {
            npcControl.initialNPCActionDelay = 10f
        } else {
            // A frame longer than one second adds only 1/60 to the delay, so a stall cannot skip
            // the start delay in one step.
            if (tpf > 1) npcControl.initialNPCActionDelay += 1f / 60f else npcControl.initialNPCActionDelay += tpf
        }
    }

    /**
     * Only a mount whose type is AIRAAVAT is moved. Any other type is left standing.
     */
    override fun runMountBetweenMarkers(
        currentMarker: Int?,
        currentMarkerPos: Vector3f?,
        nextMarker: Int?,
        nextMarkerPos: Vector3f?,
        speedFactor: Float,
        tpf: Float
    ) {
        if (mountNPCAbstract.mountType == MountNPCAbstract.MountType.AIRAAVAT) {
            runAnimalBetweenMarkerHelper(
                currentMarker,
                currentMarkerPos,
                nextMarker,
                nextMarkerPos,
                walkSpeedFactor,
                tpf
            )
        }
    }

    /**
     * Starts true, so the first segment does not turn in place. It is set to false whenever a
     * marker is reached, which makes the mount rotate toward the next segment before walking it.
     */
    var mountAlignmentCompleted = true
    override fun runAnimalBetweenMarkerHelper(
        cMarker: Int?,
        currentMarkerPos: Vector3f?,
        nMarker: Int?,
        nextMarkerPos: Vector3f?,
        speedFactor: Float,
        tpf: Float
    ) {
        // Each frame, this runs one of three branches: turn in place toward newViewDirection, walk
        // the current segment, or stand when a marker is missing. After that it may decide to
        // shoot.
        if (!(mountNPCAbstract.mountGameState.isShooting)) {
            if ((mountNPCAbstract.mountGameState.nextMarker) == null) {
                // Picks the successor right after arrival, because arrival cleared nextMarker.
                // This also sets newViewDirection for the turn below.
                findNextMarkerForAiraavat(cMarker)
            }
            if (!mountAlignmentCompleted && newViewDirection != null) {
                // The mount is held in place while it turns.
                mountNPCAbstract.mountWalkControl?.walkDirection = Vector3f.ZERO
                mountNPCAbstract.mountWalkControl?.let { airaavatWalkControl ->
                    val currentAngleBetweenViewAndLocal =
                        abs(
                            Vector3f(
                                airaavatWalkControl.getViewDirection().x,
                                0f,
                                airaavatWalkControl.getViewDirection().z
                            ).normalizeLocal().angleBetween(
                                Vector3f(newViewDirection!!.x, 0f, newViewDirection!!.z).normalizeLocal()
                            )
                        )
                    // The sign of the cross product's Y component decides which way about the Y
                    // axis the mount turns this frame: positive turns by
                    // +MAX_TURN_DEGREES_PER_FRAME, otherwise by the negative amount.
                    val currentCrossVector =
                        airaavatWalkControl.getViewDirection().cross(newViewDirection!!)
                    val currentCrossVectorUnitYDotProduct = currentCrossVector.y
                    // lookAt gives a rotation whose local Z points along the flattened current
                    // heading. Multiplying by a half-degree Y rotation and applying it to UNIT_Z
                    // gives the heading turned one step.
                    val newViewDirInUnitVectorSpace =
                        Quaternion().lookAt(
                            Vector3f(
                                airaavatWalkControl.getViewDirection().x,
                                0f,
                                airaavatWalkControl.getViewDirection().z
                            ), Vector3f.UNIT_Y
                        )
                    val newViewLocalDir =
                        (if (currentCrossVectorUnitYDotProduct > 0) newViewDirInUnitVectorSpace.mult(
                            Quaternion().fromAngleAxis(
                                MAX_TURN_DEGREES_PER_FRAME, Vector3f.UNIT_Y
                            )
                        ) else newViewDirInUnitVectorSpace.mult(
                            Quaternion().fromAngleAxis(
                                -MAX_TURN_DEGREES_PER_FRAME, Vector3f.UNIT_Y
                            )
                        )).mult(Vector3f.UNIT_Z)
                    // Within 2.5 degrees, the heading snaps to the exact target and the mount is
                    // warped onto the current marker. A 90 degree turn takes about (90 - 2.5) /
                    // 0.5 = 175 frames to reach this.
                    if (currentAngleBetweenViewAndLocal <= AiraavatRotationMargin) {
                        mountNPCAbstract.mountGameState.currentMountDir = null
                        mountAlignmentCompleted = true
                        airaavatWalkControl.viewDirection = newViewDirection!!
                        airaavatWalkControl.warp(currentMarkerPos)
                    } else {
                        airaavatWalkControl.viewDirection = newViewLocalDir
                    }
                }

            } else if (mountNPCAbstract.mountGameState.currentMarker != null && mountNPCAbstract.mountGameState.nextMarker != null) {
                val nextMarkerLocation =
                    pathFindingMapsContainer.markersMap.get(mountNPCAbstract.mountGameState.nextMarker) as Vector3f?
                val currentMarkerLocation =
                    pathFindingMapsContainer.markersMap.get(mountNPCAbstract.mountGameState.currentMarker) as Vector3f?

                if (mountNPCAbstract.mountGameState.currentMountPathLength == -1f) {
                    mountNPCAbstract.mountGameState.currentMountPathLength =
                        nextMarkerLocation?.distance(currentMarkerLocation) ?: -1f
                }
                val moveDirectionFromCurrentToNextMarker =
                    nextMarkerLocation!!.subtract(currentMarkerLocation)
                        .normalize() // throws if the next marker has no position

                (mountNPCAbstract.mountAnimControl)?.let { mountAnimControl ->
                    if (mountAnimControl.getCurrentAction() != mountAnimControl.action(
                            "Walk"
                        )
                    ) {
                        mountAnimControl.setCurrentAction("Walk")
                    }
                }
                // Recorded once per segment and cleared when an alignment finishes.
                if (mountNPCAbstract.mountGameState.currentMountDir == null) {
                    mountNPCAbstract.mountGameState.currentMountDir = moveDirectionFromCurrentToNextMarker
                }
                mountNPCAbstract.mountWalkControl?.viewDirection =
                    moveDirectionFromCurrentToNextMarker
                // The horizontal parts of the unit direction are scaled by walkSpeedFactor (4) and
                // the vertical part by 0.1, so a slope moves the mount only slightly up or down.
                mountNPCAbstract.mountWalkControl?.walkDirection =
                    moveDirectionFromCurrentToNextMarker.mult(
                        walkSpeedFactor, 0.1f, walkSpeedFactor
                    )
                mountNPCAbstract.mountGameState.mountRunTimeSinceLastMarker += tpf
                // Distance run is estimated as speed times time, not measured. At tpf 0.016, this
                // adds 0.064 per frame. The stray check compares it with the true position.
                mountNPCAbstract.mountGameState.mountAccumulatedRunLengthSinceLastMarker += (walkSpeedFactor * tpf)

                // Arrival happens within markerDistanceMargin (1.5) of the next marker. The mount
                // stops and snaps exactly onto the marker, the next marker becomes current, the
                // per-segment counters reset, and the rider's state is mirrored. Clearing the
                // heading and the alignment flag makes the next frame choose a successor and turn
                // toward it.
                if (nextMarkerLocation.distance(mountNPCAbstract.mountHolderNode.worldTranslation) <= markerDistanceMargin) {
                    mountNPCAbstract.mountWalkControl?.walkDirection =
                        Vector3f(0f, 0f, 0f)
                    mountNPCAbstract.mountWalkControl?.warp(nextMarkerLocation)
                    mountNPCAbstract.mountGameState.currentMarker =
                        mountNPCAbstract.mountGameState.nextMarker
                    mountNPCAbstract.mountGameState.nextMarker = null
                    mountNPCAbstract.mountGameState.mountRunTimeSinceLastMarker = 0f
                    mountNPCAbstract.mountGameState.mountAccumulatedRunLengthSinceLastMarker =
                        0f
                    mountNPCAbstract.mountGameState.currentMountPathLength = -1f
                    npcControl.npcData.npcGameState.currentMarker =
                        mountNPCAbstract.mountGameState.currentMarker
                    npcControl.npcData.npcGameState.nextMarker = null
                    newViewDirection = null
                    mountAlignmentCompleted = false
                } else
                // pull the mount back onto the marker path if it has drifted
                {
                    // Between markers, the position is checked each frame against the expected
                    // spot on the straight path, and the mount is warped back when it is off.
                    val hasStrayed = hasAiraavatStrayedFromMarkerPath(
                        currentMarkerPos,
                        nextMarkerPos,
                        mountNPCAbstract.mountHolderNode.worldTranslation
                    )
                    if (hasStrayed.first) {
                        mountNPCAbstract.mountWalkControl?.warp(hasStrayed.second)
                        newViewDirection?.let { mountNPCAbstract.mountWalkControl?.setViewDirection(it) }
                    }
                }
            }
            // -------------------------------- Run-to-Stand Logic -------------------------------------//
            else {
                (mountNPCAbstract.mountAnimControl)?.let { mountAnimControl ->
                    if (mountAnimControl.getCurrentAction() != mountAnimControl.action("Stand")) {
                        mountAnimControl.setCurrentAction("Stand")
                        mountNPCAbstract.mountWalkControl?.let { runControl ->
                            runControl.walkDirection =
                                runControl.getWalkDirection(null).mult(0f)
                        }
                    }
                }


            }
            // Runs every frame the mount is not shooting, whichever branch ran above.
            AiraavatShootDecideHelper()

        }
    }

    /**
     * Chooses a random successor of currentMarker from the mount's path map. The next marker and
     * newViewDirection become null when the map has no entry for it. Both the mount and rider
     * next-marker fields get the same value.
     */
    private fun findNextMarkerForAiraavat(currentMarker: Int?): Int? {
        if (currentMarker != null) {
            val fetchedNextMarker =
                (mountNPCAbstract as AiraavatMount).airaavatPathMap[currentMarker]?.random()
            mountNPCAbstract.mountGameState.nextMarker = fetchedNextMarker ?: null
            npcControl.npcData.npcGameState.nextMarker =
                (mountNPCAbstract as AiraavatMount).mountGameState.nextMarker
            val nextMarkerPos =
                pathFindingMapsContainer.markersMap.get((mountNPCAbstract as AiraavatMount).mountGameState.nextMarker) as Vector3f?
            val crntMarkerPos =
                pathFindingMapsContainer.markersMap.get((mountNPCAbstract as AiraavatMount).mountGameState.currentMarker) as Vector3f?
            newViewDirection = nextMarkerPos?.subtract(crntMarkerPos)?.normalize()
            return npcControl.npcData.npcGameState.nextMarker
        } else {
            // With no current marker, every next-marker field and the heading are cleared, so the
            // walk branch falls to standing.
            newViewDirection = null
            mountNPCAbstract.mountGameState.nextMarker = null
            npcControl.npcData.npcGameState.nextMarker = null
            return null
        }
    }

    /**
     * Each frame has a 1 in 31 chance (value 8 out of 0..30). If the player is then within
     * airaavatBlastRadius, a further 1 in 4 sets isShooting. Combined, this is about 1 in 124
     * frames while the player is in range. The distance is computed every call, even when the roll
     * fails.
     */
    private fun AiraavatShootDecideHelper() {
        val randomNumber = (0..30).random()
        val distFromPlayer =
            (application.playerCharacterControl.npcData.holderNode.worldTranslation.distance(
                mountNPCAbstract.mountHolderNode.worldTranslation
            ))
        if (randomNumber == 8) {
            if (distFromPlayer <= (mountNPCAbstract as AiraavatMount).airaavatBlastRadius) {
                val randomNumber2 = (0..3).random()
                if (randomNumber2 == 1) {
                    (mountNPCAbstract as AiraavatMount).mountGameState.isShooting = true
                }
            }
        }
    }

    /**
     * Returns whether to correct, plus where to warp. Example: with a path length of 10 and a
     * margin of 3, a run estimate of 13.5 exceeds 13, so the mount is sent to the next marker.
     * Otherwise, being more than 3 units from the expected point puts it back on the line. With
     * either position null, nothing is corrected.
     */
    fun hasAiraavatStrayedFromMarkerPath(
        currentMarkerPos: Vector3f?,
        nextMarkerPos: Vector3f?,
        currentNpcPos: Vector3f
    ):
            Pair<Boolean, Vector3f> {
        // Expected position on the straight marker path after the distance run so far
        return if (currentMarkerPos != null && nextMarkerPos != null) {
            val correctPathPos =
                currentMarkerPos.add(
                    nextMarkerPos.subtract(currentMarkerPos).normalize().mult(
                        mountNPCAbstract.mountGameState.mountAccumulatedRunLengthSinceLastMarker
                    )
                )
            val distFromCorrectPathPos = currentNpcPos.distance(correctPathPos)
            val npcTravelledLength =
                mountNPCAbstract.mountGameState.mountAccumulatedRunLengthSinceLastMarker
            val airaavatStrayedPolygon =
                mountNPCAbstract.mountGameState.currentMountPathLength + airaavatStrayedDistanceMargin
            if (npcTravelledLength > airaavatStrayedPolygon) {
                Pair<Boolean, Vector3f>(true, nextMarkerPos)
            } else if (distFromCorrectPathPos > airaavatStrayedDistanceMargin) {
                Pair<Boolean, Vector3f>(true, correctPathPos)
            } else {
                Pair<Boolean, Vector3f>(false, currentNpcPos)
            }
        } else Pair<Boolean, Vector3f>(false, currentNpcPos)
    }

    /**
     * Tests the player against a sphere of airaavatBlastRadius around the emitter. The pair's
     * second value says whether the player was hit, and its first value picks the armour amount.
     */
    private fun checkIfPLayerWithinShockwave(
        appMain: LegendsOfRaavana,
        shockwaveEmitter: ParticleEmitter
    ) {

        val playerHitPair =
            appMain.playerCharacterControl.npcData.checkIfNPCWithinBlastRadius(
                appMain.playerCharacterControl.npcData as NPCAbstract,
                shockwaveEmitter.localTranslation,
                (mountNPCAbstract as AiraavatMount).airaavatBlastRadius
            )
        if (playerHitPair.second) {
            // player is hit
            appMain.playerCharacterControl.npcData.apply {
                // The hit flag and the hit animation name are set even when the player is already
                // dead. Damage is applied only while the player is alive with health above 0.
                this.npcGameState.isHitByPlayerOrNPC = true
                this.npcGameState.hitAnimToBePlayed = "HitThrowVFX"
                if (this.npcGameState.currentHealth > 0f && !this.npcGameState.isDead) {
                    if (appMain.gameplayViewModel.isArmourDonned && appMain.gameplayViewModel.currentDonnedArmourHealth.value != null) {
                        // armour loses less the farther the player is from the blast
                        this.armourHealthUpdate(
                            appMain,
                            when {
                                // With armour on, the armour loss depends on the pair's first
                                // value: 5 up to 30, 3 up to 60, and 2 beyond that. For example,
                                // 45 gives 3.
                                playerHitPair.first <= 30f -> 5f
                                playerHitPair.first <= 60f -> 3f
                                else -> 2f
                            },
                            this as NPCAbstract,
                            (mountNPCAbstract as AiraavatMount).mountGameState.damageInflictedOnPlayer
                        )
                    } else {
                        // Without armour, the full damageInflictedOnPlayer comes off health, and
                        // the bar gets an integer percentage. For example, 60 of a maximum of 120
                        // shows 50.
                        this.npcGameState.currentHealth -=
                            (mountNPCAbstract as AiraavatMount).mountGameState.damageInflictedOnPlayer
                        appMain.gameplayViewModel.setCurrentPlayerHealthScore(
                            ((this.npcGameState.currentHealth * 100f) / this.npcGameState.MAX_HEALTH).toInt(),
                            null
                        )
                    }
                }
            }
        }
    }

    /**
     * Angles are in radians. walkSpeedFactor is used both for movement and for the run-length
     * estimate. Both margins are in world units.
     */
    companion object {
        const val airaavatAttackAnimName: String = "Attack"
        val AiraavatRotationMargin: Float =
            0.04363323f  // 2.5 deg
        const val MAX_AIRAAVAT_DETACH_TIME = 8f
        val MAX_TURN_DEGREES_PER_FRAME: Float =
            0.008726646f  // 0.5 deg
        val walkSpeedFactor: Float = 4f
        val markerDistanceMargin: Float = 1.5f
        val airaavatStrayedDistanceMargin: Float = 3f
    }

    val rotMatrix = Matrix3f()
    /**
     * On the first frame, the death action is set with speed 0 and time 0, and walking stops.
     * Later frames advance its time by hand until 96% of its length, so it holds near the end.
     * Meanwhile, the rider's marker follows the mount's next marker, then its current marker, then
     * 82.
     */
    override fun onMountDamagedOrDead(tpf: Float) {
        (mountNPCAbstract.mountAnimControl)?.let { mountAnimControl ->
            if (mountAnimControl.getCurrentAction() != mountAnimControl.action("DeadThrowLRVFX")) {
                mountAnimControl.setCurrentAction("DeadThrowLRVFX")
                mountAnimControl.getCurrentAction().speed = 0.0
                mountAnimControl.time = 0.0
                mountNPCAbstract.mountWalkControl?.walkDirection = Vector3f(0f, 0f, 0f)
            } else {
                if (mountAnimControl.time <= (0.96f * mountAnimControl.getCurrentAction().length)) {
                    mountAnimControl.time += tpf
                    npcControl.npcData.npcGameState.currentMarker =
                        mountNPCAbstract.mountGameState.nextMarker
                            ?: mountNPCAbstract.mountGameState.currentMarker?.toInt() ?: 82
                }
            }
        }
        // airaavatDetachTime adds up tpf until it reaches MAX_AIRAAVAT_DETACH_TIME (8). After
        // that, a rider who is still mounted is detached and, if the marker has a position, warped
        // to it and marked unmounted.
        if ((mountNPCAbstract as AiraavatMount).airaavatDetachTime >= MAX_AIRAAVAT_DETACH_TIME) {
            if (npcControl.npcData.npcGameState.isMounted) {
                (mountNPCAbstract as AiraavatMount).detachNPCFromMount(npcControl.npcData)

                val airaavatPos =
                    pathFindingMapsContainer.markersMap[npcControl.npcData.npcGameState.currentMarker] as Vector3f?
                airaavatPos?.let { markerPos ->
                    npcControl.npcData.walkControl.warp(markerPos)
                    npcControl.npcData.npcGameState.currentMarkerPos = markerPos
                    npcControl.npcData.npcGameState.nextMarkerPos = null
                    npcControl.npcData.npcGameState.nextMarker = null
                    npcControl.npcData.npcGameState.isMounted = false
                }
            }
        } else {
            (mountNPCAbstract as AiraavatMount).airaavatDetachTime += tpf
        }
    }

    /**
     * The mount stands still while the Attack action plays at speed 0, and time is advanced
     * manually by tpf. At time 0.7, the emitter is placed 5 units along the aim and 0.25 up from
     * the mount, fired once, and the player is checked for a hit. Near the end, everything resets
     * to Walk.
     */
    override fun shootFromMountBetweenMarkers(
        tpf: Float,
        direction: Vector3f,
        vfxType: VFXType
    ) {
        (mountNPCAbstract.mountWalkControl)?.walkDirection = Vector3f(0f, 0f, 0f)

        (mountNPCAbstract.mountAnimControl)?.let { airaavatAnimControl ->
            if (airaavatAnimControl.getCurrentAction() != airaavatAnimControl.action(
                    airaavatAttackAnimName
                )
            ) {
                airaavatAnimControl.setCurrentAction(airaavatAttackAnimName)
                airaavatAnimControl.getCurrentAction().speed = 0.0
                airaavatAnimControl.time = 0.0
                if (mountNPCAbstract is AnimalMounts) {
                    // The run sound starts with the attack, unless it is already playing.
                    if ((mountNPCAbstract as AnimalMounts).animalMountRunSoundNode.status != AudioSource.Status.Playing) {
                        (mountNPCAbstract as AnimalMounts).animalMountRunSoundNode.play()
                    }
                }
            } else {
                // The isEnabled guard limits the burst and the player check to one per attack,
                // since it stays enabled until the reset below.
                if (!(mountNPCAbstract as AiraavatMount).airaavatParticleEmitter.isEnabled) {
                    if (airaavatAnimControl.time >= airaavatShockwaveTimeFactor) {
                        (mountNPCAbstract as AiraavatMount).airaavatParticleEmitter.setLocalTranslation(
                            (mountNPCAbstract as AiraavatMount).mountHolderNode.worldTranslation.add(
                                direction.mult(5f)
                            ).add(0f, 0.25f, 0f)
                        )
                        (mountNPCAbstract as AiraavatMount).airaavatParticleEmitter.isEnabled =
                            true
                        (mountNPCAbstract as AiraavatMount).airaavatParticleEmitter.isInWorldSpace =
                            true
                        (mountNPCAbstract as AiraavatMount).airaavatParticleEmitter.emitAllParticles()
                        checkIfPLayerWithinShockwave(
                            application,
                            (mountNPCAbstract as AiraavatMount).airaavatParticleEmitter
                        )
                    }
                }
            }
            // The sound node copies the mount's local placement every shooting frame.
            if (mountNPCAbstract is AnimalMounts) {
                (mountNPCAbstract as AnimalMounts).animalMountRunSoundNode.localTranslation =
                    mountNPCAbstract.mountHolderNode.localTranslation
                (mountNPCAbstract as AnimalMounts).animalMountRunSoundNode.localRotation =
                    mountNPCAbstract.mountHolderNode.localRotation
            }
            // Past 95% of the action's length, the attack ends. The action switches to Walk with
            // normal speed, time resets, particles are cleared, the emitter is disabled and
            // isShooting is cleared, so the walk resumes next frame.
            if (airaavatAnimControl.time > airaavatAnimControl.getCurrentAction().length * 0.95) {
                if (airaavatAnimControl.getCurrentAction() == airaavatAnimControl.action(
                        airaavatAttackAnimName
                    )
                ) {
                    airaavatAnimControl.setCurrentAction("Walk")
                }
                airaavatAnimControl.getCurrentAction().speed = 1.0
                airaavatAnimControl.time = 0.0
                (mountNPCAbstract as AiraavatMount).airaavatParticleEmitter.killAllParticles()
                (mountNPCAbstract as AiraavatMount).airaavatParticleEmitter.isEnabled = false
                (mountNPCAbstract as AiraavatMount).mountGameState.isShooting = false
            } else {
                if (mountNPCAbstract.mountGameState.isShooting) {
                    airaavatAnimControl.time += (tpf)
                }
            }
        }
    }

    /**
     * Compared with the attack action's time, which this class advances by the clamped tpf.
     */
    val airaavatShockwaveTimeFactor: Float = 0.7f

}
