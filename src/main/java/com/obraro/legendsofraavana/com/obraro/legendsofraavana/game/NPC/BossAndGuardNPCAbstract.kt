/*
 * Provides the shared combat and navigation behaviour of boss and guard NPCs on top of
 * NPCAbstract: a two-projectile throw, a shockwave area attack, and choosing the next path marker
 * on a weighted marker graph. Both attacks are called once per frame. The first call freezes the
 * clip at speed 0 and stops walking. Later calls advance animComposer.time by tpf and fire effects
 * once the time passes set fractions of the clip length, and a final fraction restores the stand
 * or mount clip. Each projectile goes through getCollisionDataForNpcMultiShoot, which ray-tests
 * scene and terrain from a coroutine that waits on work queued to the app thread, then hands the
 * target and launch point to ThrowableWeaponsAppState. Throw progress lives in the
 * MultiThrowControl entries for defaultNPCThrowableWeaponType, read and written through the open
 * progress methods and released in cleanNPCData.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC

import com.jme3.anim.AnimComposer
import com.jme3.asset.AssetManager
import com.jme3.audio.AudioSource
import com.jme3.bullet.BulletAppState
import com.jme3.effect.ParticleEmitter
import com.jme3.material.Material
import com.jme3.math.FastMath
import com.jme3.math.Quaternion
import com.jme3.math.Transform
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces.BossAerialMountsFlightInterface
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces.BossAndGuardAttackWalkHeuristicInterface
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces.NpcMultiAttackThrowControlInterface
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.MultiThrowControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.walkDirection
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.ThrowableControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.ThrowableWeaponsAppState

import java.util.Date
import java.util.concurrent.Callable

import kotlin.random.Random

import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

// Supports upto 4 simultaneous ranged weapon attacks per boss
/**
 * Abstract class for Boss/Guard NPC types with a variety of interfaces to support the unique behaviours.
 *
 * @property assetManager The AssetManager instance from the LORr class
 * @property rootNode The game Root Node to which the NPC character is attached
 *
 * @property multiThrowControlMap List of throw controls of each type of throwable weapon associated to the NPC's multiThrowControlList
 * @property MAX_SIMULTANEOUS_THROW Maximum simultaneous throw for this special boss NPC
 */
abstract class BossAndGuardNPCAbstract(
    assetManager: AssetManager,
    rootNode: Node
) : NPCAbstract(
    assetManager = assetManager,
    rootNode = rootNode
),
    NpcMultiAttackThrowControlInterface,
    BossAerialMountsFlightInterface,
    BossAndGuardAttackWalkHeuristicInterface {
    /**
     * Must contain an entry for defaultNPCThrowableWeaponType, because the progress methods and
     * the collision method look it up with !! and throw a NullPointerException otherwise. The
     * double throw uses list indexes 0 and 1 of that entry, so the entry needs at least two
     * controls.
     */
    override abstract val multiThrowControlMap: Map<WeaponType, MultiThrowControl>

    /**
     * The double throw here uses two slots, and setBossThrowProgress bounds its index by its own
     * size argument, not by this value.
     */
    override val MAX_SIMULTANEOUS_THROW: Int = 4
    /**
     * Fraction of the shockwave clip length at which the blast fires. With a 2.5 s clip it fires
     * once animComposer.time reaches 1.95 s.
     */
    open val leftRightShockwaveAnimLengthFactor: Float = 0.78f
    /**
     * Radius passed to the player's blast check. The damage bands end at 20 and 40 units, so a hit
     * between 40 and 60 units still gets the 2x multiplier.
     */
    open val bossShockwaveBlastRadius: Float = 60.0f

    // Capacity of the traversed path marker stacks (FILO)
    companion object {
        const val traversedPathStackCapacity: Int = 10
    }

    /**
     * Both deques are emptied in cleanNPCData together with the throw components.
     */
    val stackOfTraversedPathMarkers: ArrayDeque<Int> = ArrayDeque()
    val stackOfFirstGuardTraversedMarkers: ArrayDeque<Int> = ArrayDeque()

    // Nothing here for Air mount flight support as of now
    override fun bossAerialMountsFindNextFlightMarker(
        bossMarkersMap: Map<Int, Vector3f>,
        bossAerialMountsPathMapsContainer: LevelAppStateAbstract.AerialMountsPathDataContainer,
        bossShortestPathGraphToMount: Map<Int, Int>,
        npcNodeTransforms: Transform,
        currentMarkerNumber: Int,
        playerLocation: Vector3f?
    ): Int? {
        // Null means the base boss has no next flight marker. The method stays open to override,
        // since Kotlin override members are open by default.
        return null
    }

    /**
     * Empty in the base class, so a boss that does not override it never moves a mount along a
     * flight path.
     */
    override fun bossAerialMountFly(
        bossMarkersMap: Map<Int, Vector3f>,
        bossAerialMountsPathMapsContainer: LevelAppStateAbstract.AerialMountsPathDataContainer,
        bossShortestPathGraphToMount: Map<Int, Int>,
        currentMarkerNumber: Int,
        nextMarkerNumber: Int?,
        tpf: Float,
        mountNPCAbstract: MountNPCAbstract,
        playerLocation: Vector3f?
    ) {

    }

    /**
     * Drives a two-projectile throw across successive frames and is meant to be called each frame
     * with the same arguments. The clip's own playback is stopped and time is stepped here by tpf,
     * so each projectile fires when time passes its factor of the clip length. For example, with a
     * 2.0 s clip and secondThrowTimeFactor 0.6, the second projectile fires once time reaches 1.2
     * s, and at 1.88 s (0.94 of the length) the clip is swapped out and the time reset. The throw
     * checks are an if/else-if, so at most one projectile fires per frame.
     */
    fun doubleThrowShoot(
        appMain: LegendsOfRaavana?,
        animComposer: AnimComposer,
        weaponType: WeaponType,
        direction: Vector3f,
        tpf: Float,
        throwAttackAnimName: String,
        standAnimName: String,
        isVFXNeeded: Boolean,
        initialThrowAlignment: Quaternion?,
        firstThrowTimeFactor: Float = throwTimeFactor,
        secondThrowTimeFactor: Float,
        angleVariation: Float = 1.4f
    ) {
        appMain?.let {
            // The opening branch runs only when the throw clip is not current and neither throw
            // slot is busy. This method sets the slots to true but never clears them, so a new
            // attack waits until they are reset.
            if(animComposer.currentAction != animComposer.action(throwAttackAnimName)
                && !isBossFirstThrowInProgress() && !isBossSecondThrowInProgress()) {
                animComposer.setCurrentAction(throwAttackAnimName)
                // Speed 0 stops the composer advancing the clip by itself. The manual tpf step at
                // the end is then the only clock, which ties the throw timings to calls of this
                // method.
                animComposer.currentAction.speed = 0.0
                walkControl.walkDirection = Vector3f(0.0f, 0.0f, 0.0f)
                walkControl.viewDirection = direction
                // Stopping the movement sound of the NPC during the attack state
                if (npcFootStepSound.status != AudioSource.Status.Stopped) {
                    npcFootStepSound.stop()
                }
            }
            else {
                // Slot 0 fires once time passes firstThrowTimeFactor of the length. Its progress
                // flag then keeps it from firing again on later frames.
                if(!isBossFirstThrowInProgress() && animComposer.time >= firstThrowTimeFactor * animComposer.currentAction.length) {
                    getCollisionDataForNpcMultiShoot(weaponType, direction, isVFXNeeded, appMain, true, initialThrowAlignment, 0)
                    npcThrowHasBeenCalled = true
                    // The slot is marked busy even when getCollisionDataForNpcMultiShoot did
                    // nothing because an earlier detection was still running and less than 100 ms
                    // had passed.
                    setBossThrowProgress(0, true)
                    doubleThrowAudioConfigHelper(isVFXNeeded, appMain, 1)
                }
                else if (!isBossSecondThrowInProgress() && animComposer.time >= secondThrowTimeFactor * animComposer.currentAction.length) {
                    // The second projectile is turned about the world Y axis, left or right at
                    // random. With the default angleVariation of 1.4, the direction is rotated by
                    // -1.4 or +1.4 degrees, so the pair spreads slightly.
                    val newDirection = if(Random.nextBoolean()) {
                        Quaternion().fromAngleAxis(-angleVariation * FastMath.DEG_TO_RAD, Vector3f.UNIT_Y).mult(direction)
                    }
                    else {
                        Quaternion().fromAngleAxis(angleVariation * FastMath.DEG_TO_RAD, Vector3f.UNIT_Y).mult(direction)
                    }
                    getCollisionDataForNpcMultiShoot(weaponType, newDirection, isVFXNeeded, appMain, true, initialThrowAlignment, 1)
                    npcThrowHasBeenCalled = true
                    setBossThrowProgress(1, true)
                    doubleThrowAudioConfigHelper(isVFXNeeded, appMain, 2)
                }

                // At 94 % of the clip the attack ends: normal speed is restored, the clip is
                // replaced and time goes back to 0. When mounted on a type other than HORSE or
                // AIRAAVAT, no new clip is set, so the throw clip keeps playing at speed 1 from
                // time 0.
                if(animComposer.time >= 0.94f * animComposer.currentAction.length) {
                    animComposer.currentAction.speed = 1.0
                    if(npcGameState.isMounted && animComposer.animClipsNames.contains(mountAnimationName)) {
                        mountControl?.let { mountControlNN ->
                            val playerMount = mountControlNN.mountNPCAbstract
                            if(playerMount != null) {
                                val mountType = playerMount.mountType // Only horse and Airaavat mounts play the mount animation
                                if(mountType != null) {
                                    if (mountType == MountNPCAbstract.MountType.HORSE || mountType == MountNPCAbstract.MountType.AIRAAVAT) {
                                        animComposer.setCurrentAction(mountAnimationName)
                                    }
                                }
                            }
                        }
                    }
                    else {
                        animComposer.setCurrentAction(standAnimName)
                    }
                    // Clearing the flag here also skips the manual time step below on this same
                    // frame.
                    npcGameState.isShootingInProgress = false
                    animComposer.time = 0.0
                }

                // Time only advances while isShootingInProgress is true. This method never sets
                // the flag to true, so with the flag false the clip stays frozen at speed 0.
                if(npcGameState.isShootingInProgress) {
                    animComposer.time += tpf
                }
            }
        }
    }

    // Positions and plays the throw sound; the second throw restarts it
    private fun doubleThrowAudioConfigHelper(isVFXNeeded: Boolean, appMain: LegendsOfRaavana, throwNumber: Int) {
        // isVFXNeeded chooses between the VFX sound and the plain throw sound, and both branches
        // follow the same steps.
        if (isVFXNeeded) {
            if (throwNumber == 2) {
                // Stopping first lets the play call below restart the sound for the second
                // projectile. On the first projectile, a sound still playing is left running
                // rather than restarted.
                npcVfxThrowSound.stop()
            }
            // When mounted, the sound is placed at the holder's first child in world space;
            // otherwise the holder's local translation is used.
            npcVfxThrowSound.localTranslation = if (npcGameState.isMounted) {
                holderNode.getChild(0).worldTranslation
            }
            else {
                holderNode.localTranslation
            }
            npcVfxThrowSound.localRotation = holderNode.localRotation
            if (npcVfxThrowSound.status != AudioSource.Status.Playing) {
                npcVfxThrowSound.play()
            }
        }
        else {
            if (throwNumber == 2) {
                npcThrowSound.stop()
            }
            npcThrowSound.localTranslation = if (npcGameState.isMounted) {
                holderNode.getChild(0).worldTranslation
            }
            else {
                holderNode.localTranslation
            }
            npcThrowSound.localRotation = holderNode.localRotation
            if (npcThrowSound.status != AudioSource.Status.Playing) {
                npcThrowSound.play()
            }
        }
    }

    /**
     * Runs the shockwave attack frame by frame like doubleThrowShoot. Here npcThrowHasBeenCalled
     * guards the start and the emitter's enabled state makes the blast fire once per attack. If
     * appMain or the emitter is null, the method only clears isShootingInProgress.
     */
    override fun shockWaveOrSpecialShoot(
        appMain: LegendsOfRaavana?,
        weaponType: WeaponType,
        animComposer: AnimComposer,
        direction: Vector3f,
        tpf: Float,
        shockwaveShootAnimName: String,
        standAnimName: String,
        shockwaveEmitter: ParticleEmitter?
    ) {
        if(appMain != null && shockwaveEmitter != null) {
            // npcThrowHasBeenCalled stays true until the clip end below resets it, so a running
            // shockwave is never restarted midway.
            if (!npcThrowHasBeenCalled && animComposer.currentAction != animComposer.action(shockwaveShootAnimName)) {
                animComposer.setCurrentAction(shockwaveShootAnimName)
                animComposer.currentAction.speed = 0.0
                npcThrowHasBeenCalled = true
                walkControl.walkDirection = Vector3f(0.0f, 0.0f, 0.0f)
                walkControl.viewDirection = direction
                // Stopping the movement sound of the NPC during the attack state
                if (npcFootStepSound.status != AudioSource.Status.Stopped) {
                    npcFootStepSound.stop()
                }
            } else {
                // The emitter is only disabled at the clip end, so this block runs on the first
                // frame past 78 % of the length and not again in the same attack.
                if (!shockwaveEmitter.isEnabled && animComposer.time >= leftRightShockwaveAnimLengthFactor * animComposer.currentAction.length) {
                    // The Y part is dropped before the direction is normalised, so the blast lands
                    // 5 units ahead even when the player is above or below.
                    val npcForwardDirection = appMain.playerCharacterControl.npcData.holderNode.worldTranslation.subtract(
                        holderNode.worldTranslation
                    ).mult(1.0f, 0.0f, 1.0f).normalize()
                    // The blast centre is 5 units toward the player on the ground plane and 0.25
                    // up. A boss at (0,0,0) with the player at (10,3,0) places it at (5,0.25,0).
                    val xOffsetFromSpatialPositionOfNPC = 5.0f
                    val yOffsetFromSpatialPositionOfNPC = 0.25f
                    shockwaveEmitter.setLocalTranslation(
                        holderNode.worldTranslation.add(npcForwardDirection.mult(xOffsetFromSpatialPositionOfNPC))
                            .add(0.0f, yOffsetFromSpatialPositionOfNPC, 0.0f)
                    )

                    shockwaveEmitter.isEnabled = true
                    // World-space particles keep their emitted positions instead of moving with
                    // the emitter node.
                    shockwaveEmitter.isInWorldSpace = true
                    shockwaveEmitter.emitAllParticles()

                    // Configure the sound to be played
                    bossNpcShockwaveSound.localTranslation = if(npcGameState.isMounted) {
                        holderNode.getChild(0).worldTranslation
                    }
                    else {
                        holderNode.localTranslation
                    }
                    bossNpcShockwaveSound.localRotation = holderNode.localRotation
                    if (bossNpcShockwaveSound.status != AudioSource.Status.Playing) {
                        // Playback starts 0.30 s into the sound, and the offset is applied only
                        // when the sound is not already playing.
                        bossNpcShockwaveSound.setTimeOffset(0.30f)
                        bossNpcShockwaveSound.play()
                    }

                    // The pair's first value is the distance from the epicentre, compared against
                    // 20 and 40 below, and its second value tells whether the player is inside the
                    // radius. The epicentre is the point just assigned to the emitter.
                    val outcomeCheckBlastRadiusByNPC = appMain.playerCharacterControl.npcData.checkIfNPCWithinBlastRadius(
                        targetNPC = appMain.playerCharacterControl.npcData,
                        blastEpicentre = shockwaveEmitter.localTranslation,
                        blastRadius = bossShockwaveBlastRadius
                    )

                    if (outcomeCheckBlastRadiusByNPC.second) {
                        // Damage multiplier by the distance band from the blast origin
                        val hitDistanceCategoryCode: Float = if (outcomeCheckBlastRadiusByNPC.first <= 20.0f) {
                            5.0f
                        } else if (outcomeCheckBlastRadiusByNPC.first <= 40) {
                            3.0f
                        } else {
                            2.0f
                        }

                        // Updating the health of the player
                        appMain.playerCharacterControl.npcData.let {npcData ->
                            npcData.npcGameState.isHitByPlayerOrNPC = true
                            // The hit flag and hit animation are set before the health check, so
                            // they are also set for a player who is already dead or at zero
                            // health.
                            npcData.npcGameState.hitAnimToBePlayed = "HitThrowVFX"
                            if(npcData.npcGameState.currentHealth > 0.0f && !npcData.npcGameState.isDead) {
                                // A boss whose holder node has exactly this name sets the player's
                                // health straight to zero, skipping armour and the distance
                                // multiplier.
                                if(holderNode.name == "KailashaNandiHolderNode") {
                                    npcData.npcGameState.currentHealth = 0.0f
                                }
                                else {
                                    // With armour donned and a known armour health value, the
                                    // damage goes to armourHealthUpdate and the player's own
                                    // health is not reduced here.
                                    if(appMain.gameplayViewModel.isArmourDonned && appMain.gameplayViewModel.currentDonnedArmourHealth.value != null) {
                                        // Reducing the health of the donned armour of the player
                                        npcData.armourHealthUpdate(
                                            appMain = appMain,
                                            multFactor = hitDistanceCategoryCode,
                                            npcAbstract = npcData,
                                            damageInflicted = this.npcGameState.damageInflictedOnHit
                                        )
                                    }
                                    else {
                                        npcData.npcGameState.currentHealth -= hitDistanceCategoryCode * this.npcGameState.damageInflictedOnHit
                                        // Both values are sent as whole percentages of their
                                        // MAX_HEALTH: the player's first and this boss's second. A
                                        // player at 45 of 150 reports 30, with toInt truncating
                                        // any fraction.
                                        appMain.gameplayViewModel.setCurrentPlayerHealthScore(
                                            (npcData.npcGameState.currentHealth * 100.0f / npcData.npcGameState.MAX_HEALTH).toInt(),
                                            (this.npcGameState.currentHealth * 100.0f / this.npcGameState.MAX_HEALTH).toInt()
                                        )
                                    }
                                }
                            }
                        }
                    }

                }

                // At 96 % of the clip the attack ends. Unlike the throw, this also clears
                // npcThrowHasBeenCalled and kills and disables the emitter, which rearms the blast
                // for the next attack.
                if (animComposer.time >= 0.96f * animComposer.currentAction.length) {
                    animComposer.currentAction.speed = 1.0
                    if(npcGameState.isMounted && animComposer.animClipsNames.contains(mountAnimationName)) {
                        mountControl?.let { mountControlNN ->
                            val playerMount = mountControlNN.mountNPCAbstract
                            if(playerMount != null) {
                                val mountType = playerMount.mountType // Only horse and Airaavat mounts play the mount animation
                                if(mountType != null) {
                                    if (mountType == MountNPCAbstract.MountType.HORSE || mountType == MountNPCAbstract.MountType.AIRAAVAT) {
                                        animComposer.setCurrentAction(mountAnimationName)
                                    }
                                }
                            }
                        }
                    }
                    else {
                        animComposer.setCurrentAction(standAnimName)
                    }
                    npcGameState.isShootingInProgress = false
                    npcThrowHasBeenCalled = false
                    animComposer.time = 0.0
                    shockwaveEmitter.killAllParticles()
                    shockwaveEmitter.isEnabled = false
                }

                if (npcGameState.isShootingInProgress) {
                    animComposer.time += tpf
                }
            }
        }
        else {
            // Without an app or an emitter nothing is played; the flag is simply cleared.
            npcGameState.isShootingInProgress = false
        }
    }

    /**
     * Adds nothing to the parent's death handling.
     */
    override fun onDead(appMain: LegendsOfRaavana?) {
        super.onDead(appMain)
    }

    /**
     * Chooses the neighbour of currentMarkerNumber to move to next. With neither a player location
     * nor an intended direction, it returns a random neighbour. Otherwise it ranks neighbours by
     * cost, lower being better, and returns the cheapest, or either of the two cheapest at random
     * when their costs are within 0.1. It returns null when the marker has no connectivity entry
     * or the entry is empty.
     */
    override fun bossFindNextPathMarker(
        bossMarkersMap: Map<Int, Vector3f>,
        bossPathConnectivityMap: Map<Int, Array<Int>>,
        bossPathConnectivityWeightsMap: Map<Int, Array<Float>>,
        currentMarkerNumber: Int,
        npcNodeTransforms: Transform,
        playerLocation: Vector3f?,
        intendedDirection: Vector3f? // Estimated direction of boss's movement
    ): Int? {
        // Boss chooses the connected marker with the lowest cost
        bossPathConnectivityMap[currentMarkerNumber]?.let { connections ->
            if(connections.isNotEmpty()) {
                // P1 => Selection based on heuristic or random selection of marker
                // P2 => Marker with least heuristic cost is chosen
                // L1 => First Best Candidate
                // L2 => Second Best Candidate
                var selectionBetweenP1andP2 = true
                var currentBestCandidate: Pair<Int, Float> = Pair(-1, Float.POSITIVE_INFINITY)
                var secondBestCandidate: Pair<Int, Float> = Pair(-1, Float.POSITIVE_INFINITY)

                var numberToSend: Int
                // Cost based selection when the player location or an intended direction is known
                if(playerLocation != null || intendedDirection != null) {
                    // A marker with no weights entry falls back to a random neighbour. Past this
                    // point the entry exists, so only a size mismatch can lead to the random-cost
                    // case.
                    if(bossPathConnectivityWeightsMap[currentMarkerNumber] == null) {
                        return connections.random(Random)
                    }

                    var connectivityWeights: Array<Float>? = null
                    // Random costs are used when the loaded weights don't match the connections of the marker
                    var isRandomWeightsCase: Boolean = false
                    // For example, three connections with only two weights gives every neighbour a
                    // random cost from 0.00 to 1.00 in steps of 0.01, which makes the ranking
                    // random.
                    if(bossPathConnectivityWeightsMap[currentMarkerNumber] == null || connections.size != bossPathConnectivityWeightsMap[currentMarkerNumber]?.size) {
                        if(bossPathConnectivityMap[currentMarkerNumber] != null) {
                            connectivityWeights = emptyArray()
                            isRandomWeightsCase = true
                        }
                    }
                    else {
                        connectivityWeights = bossPathConnectivityWeightsMap[currentMarkerNumber]
                    }

                    // Neighbours without a stored position are skipped. If all of them are
                    // skipped, both candidates keep -1 and an infinite cost, their difference is
                    // NaN, the comparison below fails, and -1 is returned.
                    connections.forEachIndexed { index, nextMarkerNumber ->
                        if(bossMarkersMap[currentMarkerNumber] != null && bossMarkersMap[nextMarkerNumber] != null) {
                            val heuristicCostOfMarker: Float = if (connectivityWeights != null) {
                                if (isRandomWeightsCase) {
                                    (0..100).random(Random) / 100.0f
                                }
                                else {
                                    connectivityWeights[index]
                                }
                            }
                            else {
                                bossHeuristicCostForPathfinding(
                                    currentMarkerPos = bossMarkersMap[currentMarkerNumber]!!,
                                    suggestedNextMarkerPos = bossMarkersMap[nextMarkerNumber]!!,
                                    currentNpcPos = npcNodeTransforms.translation,
                                    playerLocation = playerLocation,
                                    intendedDirection = intendedDirection
                                )
                            }

                            // The first neighbour seeds both candidates. With a single neighbour
                            // the two are equal, so the coin flip below returns it either way.
                            if (index == 0) {
                                currentBestCandidate = Pair(nextMarkerNumber, heuristicCostOfMarker)
                                secondBestCandidate = currentBestCandidate
                            }
                            else {
                                // Using <= lets a later neighbour with an equal cost take the lead
                                // and push the old leader to second. For example, connections [4,
                                // 7, 9] with costs [0.5, 0.3, 0.35] end with best 7 and second 9;
                                // their costs differ by 0.05, so each is returned with even odds.
                                if(heuristicCostOfMarker <= currentBestCandidate.second) {
                                    secondBestCandidate = currentBestCandidate
                                    currentBestCandidate = Pair(nextMarkerNumber, heuristicCostOfMarker)
                                }
                                else {
                                    // The entry at index 1, or a later entry cheaper than the
                                    // current second best, becomes second best without beating
                                    // the best.
                                    if(index == 1 || heuristicCostOfMarker < secondBestCandidate.second)
                                        secondBestCandidate = Pair(nextMarkerNumber, heuristicCostOfMarker)
                                }
                            }
                        }

                    }

                    // This compares the costs of the two candidates. When they differ by less
                    // than 0.1 a coin flip picks between them. Otherwise selectionBetweenP1andP2
                    // stays true and the best candidate is returned.
                    if(kotlin.math.abs(currentBestCandidate.second - secondBestCandidate.second) < 0.1f) {
                        // Pick at random if the diff is less than 0.1f
                        selectionBetweenP1andP2 = Random.nextBoolean()
                    }
                    numberToSend = if (selectionBetweenP1andP2) { // Only one chance L1
                        currentBestCandidate.first
                    } else { // Second chance L2
                        secondBestCandidate.first
                    }
                    return numberToSend
                }
                else {
                    // A randomly picked neighbor is returned
                    return connections.random(Random)
                }
            }
        }

        // This is reached when the marker has no connection entry or has an empty connection array.
        return null
    }

    /**
     * Ignores both group numbers and gives the same result as bossFindNextPathMarker for the same
     * marker data.
     */
    override fun bossFindNextPathMarkerIfGroupsSame(
        bossMarkerGroup: Int,
        playerCurrentGroup: Int,
        bossMarkersMap: Map<Int, Vector3f>,
        bossPathConnectivityMap: Map<Int, Array<Int>>,
        bossPathConnectivityWeightsMap: Map<Int, Array<Float>>,
        npcNodeTransforms: Transform,
        currentMarkerNumber: Int,
        playerLocation: Vector3f?,
        intendedDirection: Vector3f?
    ): Int? {
        return bossFindNextPathMarker(
            bossMarkersMap = bossMarkersMap,
            bossPathConnectivityMap = bossPathConnectivityMap,
            bossPathConnectivityWeightsMap = bossPathConnectivityWeightsMap,
            currentMarkerNumber = currentMarkerNumber,
            npcNodeTransforms = npcNodeTransforms,
            playerLocation = playerLocation,
            intendedDirection = intendedDirection
        )
    }

    /**
     * Follows a precomputed next-hop map toward the aerial mount: the value stored for the current
     * marker is the next marker, and a marker with no entry gives null. The group numbers and
     * connectivity map are not read.
     */
    override fun bossFindNextMarkerShortestPathTowardsAerialMount(
        bossMarkerGroup: Int,
        playerCurrentGroup: Int,
        bossMarkersMap: Map<Int, Vector3f>,
        bossPathConnectivityMap: Map<Int, Array<Int>>,
        bossShortestPathGraphToMount: Map<Int, Int>,
        currentMarkerNumber: Int
    ): Int? {
        return bossShortestPathGraphToMount[currentMarkerNumber]
    }

    // Base implementation assigns an infinite cost to every suggested next marker
    override fun bossHeuristicCostForPathfinding(
        currentMarkerPos: Vector3f,
        suggestedNextMarkerPos: Vector3f,
        currentNpcPos: Vector3f,
        intendedDirection: Vector3f?,
        playerLocation: Vector3f?
    ): Float {
        return Float.POSITIVE_INFINITY
    }

    /**
     * Reads slot 0 of the default weapon type's list. doubleThrowShoot uses it to gate both the
     * attack start and the first projectile.
     */
    open fun isBossFirstThrowInProgress(): Boolean {
        return multiThrowControlMap[defaultNPCThrowableWeaponType]!!.multiThrowControlList[0].isThrowInProgress
    }

    /**
     * Slot 1 must exist in the list, or this throws IndexOutOfBoundsException.
     */
    open fun isBossSecondThrowInProgress(): Boolean {
        return multiThrowControlMap[defaultNPCThrowableWeaponType]!!.multiThrowControlList[1].isThrowInProgress
    }

    /**
     * Indexes at or above size are ignored, so with the default size of 2 a call for index 2 or 3
     * does nothing. A negative index is not checked here and goes straight to the list.
     */
    open fun setBossThrowProgress(throwIndex: Int, inProgress: Boolean, size: Int = 2) {
        if(throwIndex < size) {
            multiThrowControlMap[defaultNPCThrowableWeaponType]!!.multiThrowControlList[throwIndex].isThrowInProgress = inProgress
        }
    }

    /**
     * Left empty, so a call has no effect unless a subclass overrides it.
     */
    override fun multiThrowableShoot(
        appMain: LegendsOfRaavana?,
        weaponType: WeaponType,
        animComposer: AnimComposer,
        direction: Vector3f,
        tpf: Float
    ) {
        // Nothing else here... For now...
    }

    /**
     * Works out where the projectile in slot throwableIndex should head, then launches it. The ray
     * tests and control lookups run on the app thread through enqueue(...).get() inside a
     * coroutine, so the coroutine waits for each result while the app thread does the scene work.
     * A hit only counts as an obstacle when it is nearer than the player; with no obstacle the
     * projectile is aimed at the player.
     */
    override fun getCollisionDataForNpcMultiShoot(
        weaponType: WeaponType,
        direction: Vector3f,
        isVFXNeeded: Boolean,
        appMain: LegendsOfRaavana,
        detectTerrainToo: Boolean,
        initialThrowAlignment: Quaternion?,
        throwableIndex: Int
    ) {
        // A new detection starts when none is running or when at least 100 ms have passed since
        // the last start. For example, with the last start at 1000 ms and that detection still
        // running, a call at 1060 ms does nothing and a call at 1100 ms starts again.
        val currentTimestamp = Date().time
        val timeDiff = currentTimestamp - _lastCollisionDetectionTime
        if(!isCollisionDetectionInProgress || timeDiff >= 100L) {
            // Requests cancellation of any earlier detection still running in this scope before
            // the new one is launched.
            collisionDetectionScope.coroutineContext.cancelChildren()
            isCollisionDetectionInProgress = true
            _lastCollisionDetectionTime = Date().time
            val playerNpcDataHandle = appMain.playerCharacterControl.npcData as NPCAbstract
            // Position of the player, the target of the throw
            val toPositionOfDirectionRay: Vector3f = if(playerNpcDataHandle.npcGameState.isMounted) {
                try {
                    playerNpcDataHandle.holderNode.getChild(0).worldTranslation
                }
                catch (e: Exception) {
                    playerNpcDataHandle.holderNode.localTranslation
                }
            }
            else {
                playerNpcDataHandle.holderNode.localTranslation
            }

            // The boss-to-player distance is the cut-off, so any collision farther than this lies
            // beyond the player and is ignored.
            val minimumCollisionDistance = if (npcGameState.isMounted) {
                try {
                    holderNode.getChild(0).worldTranslation.distance(toPositionOfDirectionRay)
                }
                catch (e: Exception) {
                    holderNode.localTranslation.distance(toPositionOfDirectionRay)
                }
            } else {
                holderNode.localTranslation.distance(toPositionOfDirectionRay)
            }

            // Holds the scene-root test result first and is then reused for the terrain test.
            var terrainClosestCollisionPair: Pair<Pair<Boolean, Float>, Any?> = Pair(Pair(false, Float.POSITIVE_INFINITY), null)
            // Stays null when nothing lies between the boss and the player, and null later means
            // aiming straight at the player.
            var closestCollisionPair: Pair<Pair<Boolean, Float>, Any?>? = null

            collisionDetectionScope.launch {
                val job1 = collisionDetectionScope.launch {
                    try {
                        // enqueue runs the ray test on the app thread, and get() blocks this
                        // coroutine until that test returns.
                        terrainClosestCollisionPair = appMain.enqueue(
                            // Returns a Pair<Pair<Boolean, Float>, An intended attribute used by subclass>
                            appMain.detectCollisionForNPCByCallable(
                                this@BossAndGuardNPCAbstract,
                                direction,
                                appMain.levelSceneRootNode
                            )
                        ).get()

                        // A scene hit becomes the obstacle only when it is nearer than the player.
                        // With the player 30 units away, a hit at 12 counts and one at 35 is
                        // dropped.
                        closestCollisionPair = appMain.enqueue(
                            Callable { if(!terrainClosestCollisionPair.first.first) null else
                                if(terrainClosestCollisionPair.first.second < minimumCollisionDistance) terrainClosestCollisionPair else null
                            }
                        ).get()

                        // With terrain included, a terrain hit replaces the scene obstacle when it
                        // is nearer. When there is no scene obstacle, it becomes the obstacle if
                        // it is nearer than the player.
                        if (detectTerrainToo) {
                            terrainClosestCollisionPair = appMain.enqueue(
                                // Returns a Pair<Pair<Boolean, Float>, An intended attribute used by subclass>
                                appMain.detectCollisionForNPCByCallable(
                                    this@BossAndGuardNPCAbstract,
                                    direction,
                                    appMain.levelTerrainRootNode
                                )
                            ).get()
                            if (terrainClosestCollisionPair.first.first) {
                                if(closestCollisionPair != null) {
                                    // Checks for closest collision point, whether its in terrain or mesh object (closeness wrt distance)
                                    if(terrainClosestCollisionPair.first.second < closestCollisionPair!!.first.second) {
                                        closestCollisionPair = terrainClosestCollisionPair
                                    }
                                }
                                else {
                                    if(terrainClosestCollisionPair.first.second < minimumCollisionDistance) {
                                        closestCollisionPair = terrainClosestCollisionPair
                                    }
                                }
                            }
                        }
                        else {
                            // Without the terrain test, the scene result is checked against the
                            // player distance once more.
                            if(terrainClosestCollisionPair.first.second < minimumCollisionDistance) {
                                closestCollisionPair = terrainClosestCollisionPair
                            }
                        }

                        // A missing or failing state lookup gives null, in which case no weapon is
                        // thrown below.
                        val throwableAppState = appMain.enqueue(
                            Callable {
                                try {
                                    appMain.stateManager.getState(ThrowableWeaponsAppState::class.java)
                                }
                                catch (e: Exception) {
                                    null
                                }
                            }
                        ).get()

                        var throwableControl: ThrowableControl? = null

                        // A slot at or beyond multiThrowSize is never looked up, so
                        // throwableControl stays null and nothing is launched. An out-of-range
                        // index inside the list is caught and has the same result.
                        if(throwableIndex < multiThrowControlMap[defaultNPCThrowableWeaponType]!!.multiThrowSize) {
                            appMain.enqueue(
                                Callable {
                                    try {
                                        throwableControl = multiThrowControlMap[defaultNPCThrowableWeaponType]!!.multiThrowControlList[throwableIndex].throwableControl
                                    }
                                    catch (e: IndexOutOfBoundsException) {

                                    }
                                }
                            ).get()
                        }

                        if(throwableControl != null) {
                            throwableControl?.let { throwableControlNN ->
                                appMain.enqueue(
                                    if (closestCollisionPair == null) {// Sending playerCharacterControl's max range
                                        Runnable {
                                            throwableControlNN.closestCollisionPairOnShoot = Pair(
                                                Pair(true, minimumCollisionDistance),
                                                toPositionOfDirectionRay.add(0.0f, 1.5f, 0.0f).clone()
                                            )
                                            throwableControlNN.targetNPCHolderNode = playerNpcDataHandle.holderNode
                                            throwableControlNN.targetNPCGameState = playerNpcDataHandle.npcGameState
                                        }
                                    } else {
                                        Runnable {
                                            // With an obstacle, the second part of the hit pair is
                                            // cast to a Vector3f position. The target is cleared
                                            // only when this control has no throw in flight, so an
                                            // active projectile keeps its target.
                                            throwableControlNN.closestCollisionPairOnShoot = closestCollisionPair as Pair<Pair<Boolean, Float>, Vector3f>?
                                            if (!throwableControlNN.isCurrentThrowInProgress()) {
                                                throwableControlNN.targetNPCHolderNode = null
                                                throwableControlNN.targetNPCGameState = null
                                            }
                                        }
                                    }
                                )

                                // Records where the player stood when this throw was requested.
                                appMain.enqueue<Unit> {
                                    throwableControlNN.playerTargetPositionAtLaunch = toPositionOfDirectionRay
                                }

                                // The launch is queued after the two target updates. The app
                                // thread runs queued tasks in order, so the control already holds
                                // its target when the weapon is thrown.
                                appMain.enqueue(
                                    Runnable {
                                        // The launch point is the holder, or its first child when
                                        // mounted, raised 1.5 units to match the height added to
                                        // the player target.
                                        val fromPositionForThrow = if (npcGameState.isMounted) {
                                            try {
                                                (holderNode.getChild(0) as Node).worldTranslation.add(0.0f, 1.5f, 0.0f)
                                            } catch (e: Exception) {
                                                holderNode.localTranslation.add(0.0f, 1.5f, 0.0f)
                                            }
                                        } else {
                                            holderNode.localTranslation.add(0.0f, 1.5f, 0.0f)
                                        }
                                        throwableControlNN.initialThrowAlignment = initialThrowAlignment

                                        // When the state lookup returned null, no weapon is
                                        // thrown, but the target data set above remains on the
                                        // control.
                                        throwableAppState?.let { throwableAppStateReferenceNN ->
                                            throwableAppStateReferenceNN.throwWeaponWithGivenThrowableForPlayer(
                                                throwableControl = throwableControlNN,
                                                weaponType = weaponType,
                                                launchPosition = fromPositionForThrow,
                                                dir = direction,
                                                isVFXNeeded = isVFXNeeded,
                                                npcData = this@BossAndGuardNPCAbstract
                                            )
                                        }
                                    }
                                )
                            }
                        }
                    } catch(e: java.lang.UnsupportedOperationException) {
                        // Ignored
                    }
                }

                // The in-progress flag is cleared only after detection and launch both finish, and
                // it is this flag that the 100 ms check above reads.
                job1.join()
                isCollisionDetectionInProgress = false
            }
        }
    }

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {
        // Adds no boss-specific setup to the parent's initialisation.
        super.initializeNPCData(
            renderManager = renderManager,
            bulletAppState = bulletAppState,
            currWeaponNode = currWeaponNode,
            currWeaponType = currWeaponType,
            currWeaponBone = currWeaponBone,
            materialMap = materialMap
        )
    }

    /**
     * After the parent's cleanup, clears both marker deques and cleans every multi-throw component
     * of every weapon type in the map, not just the two slots the double throw uses.
     */
    override fun cleanNPCData(bulletAppState: BulletAppState) {
        super.cleanNPCData(bulletAppState = bulletAppState)
        stackOfTraversedPathMarkers.clear()
        stackOfFirstGuardTraversedMarkers.clear()

        multiThrowControlMap.forEach { (_, multiThrow) ->
            multiThrow.multiThrowControlList.forEach { elem ->
                elem.cleanMultiThrowComponent()
            }
        }
    }

}
