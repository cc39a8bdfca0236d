package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.SpecialWeapons

import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.audio.AudioSource
import com.jme3.bullet.control.RigidBodyControl
import com.jme3.effect.ParticleEmitter
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.control.AbstractControl
import com.obraro.legendsofraavana.game.AppControls.PlayerCharacterControl
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import java.util.Date
import java.util.concurrent.Callable
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Defines how the Raavana Agni Gun special weapon/skill behaves
 */
class AgniGunControl(
    val appMain: LegendsOfRaavana,
    val gunRigidBodyControl: RigidBodyControl,
    val gunRootNode: Node,
    val agniLokAllGunsRootNode: Node,
    val playerCharacterControl: PlayerCharacterControl,
    val agniGunEmitter: ParticleEmitter,
    val agniLokEmitterRootNode: Node
) : AbstractControl() {

    /**
     * Assumes the model layout: the first child of gunRootNode is a Node whose second child is the
     * canon Node. Any other layout throws at construction.
     */
    val gunCanonNode: Node = ((gunRootNode.getChild(0) as Node).getChild(1) as Node)
    val gunNozzle: Spatial = gunCanonNode.getChild(1)
    var gunNozzleSpedUpTime = 0f
    /**
     * The name includes this control's toString, so each gun gets its own emitter node name.
     */
    val emptyNodeForEmitter = Node("AgniGunEmitter" + this)
    var timeSinceShotTime = 0f
    /**
     * Holds (hit found, hit distance) and the hit point. It is null until a result arrives for the
     * current shot.
     */
    var targetMarkerCollisionPair: Pair<Pair<Boolean, Float>, Vector3f?>? = null
    var isEmitterAttachedToSceneOrTerrain = false
    var isEmitterAttachedToPlayer = false
    var targetCollisionDistance: Float? = null
    var shootStarted = false
    var hitUpdated = false
    var currentVerticalAngleCanon = canonBarrelLowerLookingMinAngle
    // Used to check if another collision detection is in progress
    var isCollisionDetectionInProgress = false
    var canonViewDirection = Vector3f(0f, 0f, 1f)
    var canonBarrelZDirection: Vector3f = Vector3f(0f, 0f, 1f)
    var shootDirection = Vector3f(0f, 0f, 1f)
    /**
     * Filled in place by toAxes every frame.
     */
    val axesArray = Array(3) { Vector3f(0f, 0f, 0f) }
    val anglesArray = Array(3) { 0f }

    val agniGunShotSound by lazy {
        AudioNode(
            appMain.assetManager,
            agniGunSoundFileName,
            AudioData.DataType.Buffer
        )
    }

    var _lastCollisionDetectionTime = Date().time
    /**
     * SupervisorJob keeps one failed detection from cancelling the scope. The handler drops its
     * exception.
     */
    val collisionDetectionScope: CoroutineScope = CoroutineScope(
        Dispatchers.Default + SupervisorJob() + CoroutineExceptionHandler() { _, _ ->
            // Exceptions from the collision detection are ignored
        }
    )

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * A null spatial means the control was removed, which triggers the cleanup. The sound is set
     * up again on every attach.
     */
    override fun setSpatial(spatial: Spatial?) {
        super.setSpatial(spatial)

        spatial?.let {
            initializeAgniGunControl()

            agniGunShotSound.apply {
                isLooping = false
                isPositional = true
                setMaxDistance(250.0f)
                volume = 2.0f
            }
        } ?: run {
            cleanAgniGunControl()

            agniGunShotSound.stop()
        }
    }

    /**
     * Each frame: turn toward the player, pitch within limits, run the firing cycle, then spin the
     * nozzle.
     */
    override fun controlUpdate(tpf: Float) {
        // Only the horizontal heading is compared. The turn step is 4 × tpf of the remaining
        // angle, about 6.7% per frame at 60 fps, so the turn slows as it closes in.
        canonViewDirection = gunRootNode.localRotation.mult(Vector3f(0f, 0f, 1f))
        val gunRootNodeToPlayerAndMounts = playerCharacterControl.npcData.holderNode.getChild(0).worldTranslation
        val gunRootNodeToPlayerAndMountsViewDirection = gunRootNodeToPlayerAndMounts.subtract(gunRootNode.worldTranslation)
        // Check if the canon is looking at the player. Else rotate it
        val canonViewDir = Vector3f(canonViewDirection.x, 0f, canonViewDirection.z).normalize()
        val gunTowardsPlayerViewDir = Vector3f(gunRootNodeToPlayerAndMountsViewDirection.x, 0f, gunRootNodeToPlayerAndMountsViewDirection.z).normalize()
        val angleOfRotationRootNode = canonViewDir.angleBetween(gunTowardsPlayerViewDir)
        val turnDirRootNode = canonViewDir.cross(gunTowardsPlayerViewDir)
        // A positive cross-product y means the player lies counter-clockwise about +Y, so a
        // positive angle turns toward it.
        if(turnDirRootNode.y > 0){
            // LookLeft
            gunRootNode.localRotation =
                gunRootNode.localRotation.mult(Quaternion().fromAngleAxis(cannonBarrelRotationSpeedFactor * tpf * angleOfRotationRootNode, Vector3f.UNIT_Y))
        }else{
            // LookRight
            gunRootNode.localRotation =
                gunRootNode.localRotation.mult(Quaternion().fromAngleAxis(-cannonBarrelRotationSpeedFactor * tpf * angleOfRotationRootNode, Vector3f.UNIT_Y))
        }
        gunCanonNode.worldRotation.toAxes(axesArray)
        canonBarrelZDirection = axesArray[2]
        // Aim at a point 1 unit above the player holder's first child.
        val canonViewDirectionTowardsPlayerTotalRotation = gunRootNodeToPlayerAndMounts.add(Vector3f(0f,1f,0f)).subtract(gunCanonNode.worldTranslation).normalize()

        // Movement along the Y Axis or Right Left Up Down. Moving Up, Positive values, Moving Down Negative values
        val canonViewDirectionTowardsPlayerNoMovementAlongXAxis =
            Vector3f(canonBarrelZDirection.x, canonViewDirectionTowardsPlayerTotalRotation.y, canonBarrelZDirection.z).normalize()
        // NOTE: Angle between returns only positive values between 0 to PI(180 degrees)
        val argAngleOfRotationXAxisRight = canonBarrelZDirection.angleBetween(canonViewDirectionTowardsPlayerNoMovementAlongXAxis)
        val argTurnDirXAxisRight = canonBarrelZDirection.cross(canonViewDirectionTowardsPlayerNoMovementAlongXAxis)

        val canonViewDirectionLeftRight = Vector3f(canonBarrelZDirection.x, 0f, canonBarrelZDirection.z)
        // The sign of y in this cross product picks the pitch direction.
        val turnDirXAxisLeft = canonViewDirectionLeftRight.cross(argTurnDirXAxisRight)

        // x is the local pitch in radians. Positive values look down.
        val axesAnglesArray = gunCanonNode.localRotation.toAngles(anglesArray.toFloatArray())
        val rotationAngleXValue = axesAnglesArray[0]

        // Stop at the angle limits, unless the barrel is turning back within them
        if ((rotationAngleXValue >= 0f && !(rotationAngleXValue >= canonBarrelLowerLookingMinAngle && turnDirXAxisLeft.y > 0f)) ||
            (rotationAngleXValue < 0f && !(rotationAngleXValue <= canonBarrelMaxUpLookingAngle && turnDirXAxisLeft.y < 0f))
        ) {
            // Canon can look up and Down
            if (turnDirXAxisLeft.y < 0) {
                // Look Down
                gunCanonNode.localRotation =
                    gunCanonNode.localRotation.mult(Quaternion().fromAngleAxis(-cannonBarrelRotationSpeedFactor * tpf * argAngleOfRotationXAxisRight, Vector3f.UNIT_X))
            } else {
                // Look UP
                gunCanonNode.localRotation =
                    gunCanonNode.localRotation.mult(Quaternion().fromAngleAxis(cannonBarrelRotationSpeedFactor * tpf * argAngleOfRotationXAxisRight, Vector3f.UNIT_X))
            }
        }

        // Gun Nozzle spins fast for NOZZLE_FAST_SPEED_TIME seconds, the timer is reset once the gun is not shooting
        if (gunNozzleSpedUpTime > NOZZLE_FAST_SPEED_TIME) {
            if (!shootStarted) {
                gunNozzleSpedUpTime = 0f
            }
        } else {
            gunNozzleSpedUpTime += tpf
        }

        if (gunNozzleSpedUpTime > NOZZLE_FAST_SPEED_TIME / 2f && !appMain.playerCharacterControl.npcData.npcGameState.isDead && !appMain.levelTransitionInProgress) {
            // Update only if not shooting to avoid multiple shoots
            if (!shootStarted) {
                // The direction of attack is fixed as soon as the attack is initiated
                shootStarted = true
                // canonBarrelZDirection points at axesArray[2], which toAxes overwrites every
                // frame. Without the copy the shot would follow the barrel.
                shootDirection = canonBarrelZDirection.clone() // Avoid reference being used, hence clone and use
                agniGunEmitter.isEnabled = true
                agniGunEmitter.emitAllParticles()
                isEmitterAttachedToPlayer = false
                isEmitterAttachedToSceneOrTerrain = false
                // The ball starts 4.55 units ahead of the canon along the shot. With a 4 s flight
                // at 160 units/s, it reaches about 645 units.
                emptyNodeForEmitter.localTranslation = gunCanonNode.worldTranslation.add(shootDirection.mult(launchDistanceFromBarrelOrigin))

                // Runs in the background. The result lands in targetMarkerCollisionPair on a later
                // frame.
                getCollisionDataForAgniGunOnShoot()

                // Play Agni VFX Ball shoot sound
                if (agniGunShotSound.status != AudioSource.Status.Playing) {
                    agniGunShotSound.localTranslation = gunCanonNode.worldTranslation
                    agniGunShotSound.localRotation = gunCanonNode.worldRotation
                    agniGunShotSound.play()
                }
            } else {
                timeSinceShotTime += tpf
                if(playerCharacterControl.npcData.npcGameState.isDead){
                    /** Force set the time to a value higher than max, so that particle emitter is killed */
                    timeSinceShotTime = MAX_TIME_SINCE_SHOT + 10f
                }
                // Clearing hitUpdated and the collision result keeps the next shot from inheriting
                // this shot's hit or target.
                if (timeSinceShotTime > MAX_TIME_SINCE_SHOT) {
                    /** Maximum Range or time exceeded, stop the particles. But AudioNode will continue to play */
                    shootStarted = false
                    timeSinceShotTime = 0f
                    hitUpdated = false
                    isEmitterAttachedToSceneOrTerrain = false
                    isEmitterAttachedToPlayer = false
                    targetMarkerCollisionPair = null
                    targetCollisionDistance = null
                    agniGunEmitter.isEnabled = false
                    agniGunEmitter.killAllParticles()
                } else {
                    if (!isEmitterAttachedToSceneOrTerrain && !isEmitterAttachedToPlayer) {
                        // At 160 units/s the ball moves 2.67 units per frame at 60 fps and 6.67 at
                        // 24 fps. The latter equals canonVFXBallDistanceMargin.
                        emptyNodeForEmitter.localTranslation = emptyNodeForEmitter.localTranslation.add(
                            shootDirection.mult(canonVFXBallSpeedFactor * tpf)
                        )
                        /**
                         * Calculate the distance to the player and to the target collision.
                         * The direction to the player changes, where as the direction to the target collision does not change during the shoot period
                         */
                        val vectorToPlayerRootNodeFromAgniVFXEmitter =
                            playerCharacterControl.npcData.holderNode.getChild(0).worldTranslation.distance(
                                emptyNodeForEmitter.localTranslation
                            )
                        val sphereCheckProximityToPlayer = getDistanceMargin(tpf)
                        // The lesser the distance, the closer is the collision pair (Marker,Object collided). Default would be POSITIVE_INFINITY
                        if (targetMarkerCollisionPair != null) { // A distance is present from another thread
                            targetMarkerCollisionPair?.let { target ->
                                if (target.first.first) {
                                    // Target is some object and not infinity
                                    val vectorToMarkColliderFromAgniVFXEmitter = target.second?.distance(
                                        emptyNodeForEmitter.localTranslation
                                    ) ?: Float.POSITIVE_INFINITY
                                    targetCollisionDistance = vectorToMarkColliderFromAgniVFXEmitter
                                    // Order of evaluation here is that Party collision is prioritized. Followed by the level
                                    val distanceCheckedPlayer = vectorToPlayerRootNodeFromAgniVFXEmitter <= sphereCheckProximityToPlayer
                                    val distanceCheckedObject = vectorToMarkColliderFromAgniVFXEmitter <= sphereCheckProximityToPlayer
                                    when {
                                        distanceCheckedObject && distanceCheckedPlayer -> {
                                            // Ties go to the player. targetCollisionDistance was
                                            // set just above, so it is non-null here.
                                            if (vectorToPlayerRootNodeFromAgniVFXEmitter <= targetCollisionDistance!!) {
                                                // Collision occurred with the player
                                                attachToPlayerAndUpdateHealth()
                                                // As long as the Agni Gun is shooting, the collider VFX node will be attached the player
                                                isEmitterAttachedToPlayer = true
                                                isEmitterAttachedToSceneOrTerrain = false
                                            } else {
                                                // Assign the Object collision position to the node as nearest to the player
                                                emptyNodeForEmitter.localTranslation = target.second!!
                                                // Update to true and not update position again
                                                isEmitterAttachedToSceneOrTerrain = true
                                                isEmitterAttachedToPlayer = false
                                            }
                                        }
                                        distanceCheckedPlayer -> {
                                            // Effect on the player
                                            attachToPlayerAndUpdateHealth()
                                            // As long as the Agni Gun is shooting, the collider VFX node will be attached the player
                                            isEmitterAttachedToPlayer = true
                                            isEmitterAttachedToSceneOrTerrain = false
                                        }  // If player is not exactly in the emitted Agni particle direction but is very near to it
                                        distanceCheckedObject -> {
                                            // Assign the Object collision position to the node as nearest to the player
                                            emptyNodeForEmitter.localTranslation = target.second!!
                                            // Update to true and not update position again
                                            isEmitterAttachedToSceneOrTerrain = true
                                            isEmitterAttachedToPlayer = false
                                        }
                                    }
                                } else if (vectorToPlayerRootNodeFromAgniVFXEmitter <= sphereCheckProximityToPlayer) {
                                    // No object hit, only the player can be reached
                                    attachToPlayerAndUpdateHealth()
                                    isEmitterAttachedToPlayer = true
                                    isEmitterAttachedToSceneOrTerrain = false
                                }
                            }
                        } else {
                            // Before any collision result has arrived, nearness to the player
                            // still counts as a hit. Damage is applied on the next frame through
                            // the attached-to-player branch.
                            if (!isEmitterAttachedToPlayer && vectorToPlayerRootNodeFromAgniVFXEmitter <= sphereCheckProximityToPlayer) {
                                isEmitterAttachedToPlayer = true
                                isEmitterAttachedToSceneOrTerrain = false
                            }
                        }
                    } else if (isEmitterAttachedToPlayer) {
                        // While attached, the ball follows the player every frame. hitUpdated
                        // limits damage to once per shot.
                        attachToPlayerAndUpdateHealth()
                    }
                }
            }
        }

        // Spin the gun nozzle, faster while it is speeding up
        if (gunNozzleSpedUpTime <= NOZZLE_FAST_SPEED_TIME) {
            gunNozzle.rotate(0f, 0f, cannonNozzleRotationFastSpeedFactor * tpf)
        } else {
            // Rotate slowly at a slower speed
            gunNozzle.rotate(0f, 0f, cannonNozzleRotationSlowSpeedFactor * tpf)
        }
    }

    private fun attachToPlayerAndUpdateHealth() {
        // The ball sits 1.5 units above the player holder's first child.
        emptyNodeForEmitter.localTranslation =
            playerCharacterControl.npcData.holderNode.getChild(0).worldTranslation.clone().add(Vector3f(0f, 1.5f, 0f)
            )

        if (!hitUpdated) {
            val playerGameState = playerCharacterControl.npcData.npcGameState
            // If armour is available, reduce the health of the armour and not the player
            if (appMain.gameplayViewModel.isArmourDonned && appMain.gameplayViewModel.currentDonnedArmourHealth.value != null) {
                appMain.updateArmourHealthHelper(canonVFXBallDamageInflicted)
            } else if (playerGameState.currentHealth > 0f && !playerGameState.isDead) {
                playerGameState.currentHealth = playerGameState.currentHealth - canonVFXBallDamageInflicted
                val currentPlayerGameState = appMain.playerCharacterControl.npcData.npcGameState
                // Percent is truncated. For example, 1550 of 2000 health gives 77.
                appMain.gameplayViewModel.setCurrentPlayerHealthScore((currentPlayerGameState.currentHealth * 100f / currentPlayerGameState.MAX_HEALTH).toInt(), null)
                playerGameState.isHitByPlayerOrNPC = true
                playerGameState.hitAnimToBePlayed = "HitThrowVFX"
            }
            hitUpdated = true
        }
    }

    /**
     * Adds the gun's rigid body control to the spatial
     */
    private fun initializeAgniGunControl() {
        (spatial as Node).addControl(gunRigidBodyControl)
    }

    /**
     * Clean up here in this method
     */
    private fun cleanAgniGunControl() {
        gunRootNode.removeControl(gunRigidBodyControl)
        agniGunEmitter.killAllParticles()
        agniGunEmitter.isEnabled = false
        agniLokEmitterRootNode.detachChild(emptyNodeForEmitter)
        emptyNodeForEmitter.detachAllChildren()
        // Cancel any collision detection coroutines running
        collisionDetectionScope.coroutineContext.cancelChildren()
    }

    /**
     * Calculates the collision distance and the target position collided by casting a ray for collision detection by the Agni Gun when shot
     *
     * This method is launched in a different thread and the ray casts are run
     * on the JME Renderer thread using LegendsOfRaavana.enqueue {} blocks.
     */
    fun getCollisionDataForAgniGunOnShoot(detectTerrainToo: Boolean = true, direction: Vector3f = shootDirection) {
        // 100ms Time gap to avoid redundant collision detection
        val timeNowDate = Date()
        val timeNow = timeNowDate.time // Now represents the time now

        val timeDiff = (timeNow - _lastCollisionDetectionTime)

        // A new detection starts when none is running or when the last one started at least 100 ms
        // ago. Starting one cancels the one in flight, so only the newest result is written.
        if (!isCollisionDetectionInProgress || timeDiff >= 100) {
            // Cancel the previous detection that occurred upwards of 100ms ago and create a more accurate collision detection
            collisionDetectionScope.coroutineContext.cancelChildren()
            isCollisionDetectionInProgress = true
            _lastCollisionDetectionTime = Date().time
            
            val playerDataEmptyNode = appMain.playerCharacterControl.npcData
            // When mounted, the world position of the holder's first child is used. If that lookup
            // throws, the holder's local position is used instead.
            val targetTranslation = (if ((playerDataEmptyNode as NPCAbstract).npcGameState.isMounted) {
                try {
                    playerDataEmptyNode.holderNode.getChild(0).worldTranslation
                } catch (ignore: Exception) {
                    playerDataEmptyNode.holderNode.localTranslation
                }
            } else {
                playerDataEmptyNode.holderNode.localTranslation
            })
            // Distance from the launch point to the player. Scene hits beyond it are ignored
            // because the player would be reached first.
            val targetTranslationDistance = gunCanonNode.worldTranslation.add(direction.mult(launchDistanceFromBarrelOrigin)).distance(targetTranslation)
            // The outer coroutine waits for the inner job, so the in-progress flag is cleared
            // whether the inner job finishes, is cancelled or throws.
            collisionDetectionScope.launch {
                val job = collisionDetectionScope.launch {
                    try {
                        val levelSceneRootNode = appMain.levelSceneRootNode
                        // Each ray cast runs on the render thread through enqueue. get() blocks
                        // this background thread until that frame runs it, so results arrive one
                        // or more frames after the shot.
                        val collisionDataScene: Pair<Pair<Boolean, Float>, Vector3f?> =
                            appMain.enqueue(
                                appMain.detectCollisionForAgniGunByCallable(
                                    gunCanonNode,
                                    direction,
                                    levelSceneRootNode
                                )
                            ).get()
                        var collisionDataTerrain: Pair<Pair<Boolean, Float>, Vector3f?> = Pair(Pair(false, Float.POSITIVE_INFINITY), null)
                        // This is the scene hit kept only if it is nearer than the player,
                        // otherwise the no-hit pair (false, +∞, null).
                        val collisionDataPlayerAndNPC =
                            appMain.enqueue(Callable {
                                collisionDataScene.takeIf {
                                    it.first.first && it.first.second < targetTranslationDistance
                                } ?: Pair(Pair(false, Float.POSITIVE_INFINITY), null)
                            }).get()

                        collisionDataTerrain = if (detectTerrainToo == true) {
                            val levelTerrainRootNode = appMain.levelTerrainRootNode
                            appMain.enqueue(
                                appMain.detectCollisionForAgniGunByCallable(
                                    gunCanonNode,
                                    direction,
                                    levelTerrainRootNode
                                )
                            ).get().takeIf {
                                // A terrain hit replaces the result only when it is nearer.
                                // Against the no-hit pair's infinite distance, any terrain hit
                                // qualifies.
                                it.first.first && (((collisionDataPlayerAndNPC != null) && it.first.second < collisionDataPlayerAndNPC!!.first.second) || ((collisionDataPlayerAndNPC == null) && it.first.second < targetTranslationDistance))
                            } ?: collisionDataPlayerAndNPC
                        } else {
                            collisionDataScene.takeIf {
                                it.first.second < targetTranslationDistance
                            } ?: collisionDataPlayerAndNPC
                        }

                        // UnsupportedOperationException may be thrown here when the detection has to be cancelled right away
                        targetMarkerCollisionPair = collisionDataTerrain
                    } catch (ignore: UnsupportedOperationException) {
                        isCollisionDetectionInProgress = false
                    }
                }
                job.join()
                isCollisionDetectionInProgress = false
            }
        }
    }

    /**
     * The player and opponents are moving around. So the collision detection should be accurate
     */
    private fun getDistanceMargin(tpf: Float): Float {
        // A smaller margin is used at 24fps or more
        return if (tpf <= 1f / 24f) {
            4.669f
        } else {
            canonVFXBallDistanceMargin
        }
    }

    override fun controlRender(rm: RenderManager, vp: ViewPort) {

    }

    companion object {
        const val agniGunSoundFileName = "Sounds/AgniShootSound.ogg"
        const val NOZZLE_FAST_SPEED_TIME = 2f
        const val MAX_TIME_SINCE_SHOT = 4f
        const val canonVFXBallDamageInflicted = 450f
        const val canonVFXBallSpeedFactor = 160f
        const val launchDistanceFromBarrelOrigin = 4.55f
        const val canonVFXBallDistanceMargin = 6.67f
        const val cannonNozzleRotationFastSpeedFactor = 10f
        const val cannonNozzleRotationSlowSpeedFactor = 4f
        const val cannonBarrelRotationSpeedFactor = 4f
        const val canonBarrelNodeName = "CanonBarrel.001"

        /**
         * Radians. Negative pitch looks up.
         */
        const val canonBarrelLowerLookingMinAngle = 0.4537856f // 26 degrees
        const val canonBarrelMaxUpLookingAngle = -1.4835298f // -85 degrees
    }
}
