package com.obraro.legendsofraavana.game

import com.jme3.anim.AnimComposer
import com.jme3.app.SimpleApplication
import com.jme3.audio.AudioSource
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.instancing.InstancedNode
import com.jme3.ui.Picture
import com.obraro.legendsofraavana.Interfaces.LevelTouchHandlerAbstract
import com.obraro.legendsofraavana.Interfaces.TouchHandlerLevelWiseInterface
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.PlayerHorseControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.KailashaAppState
import com.obraro.legendsofraavana.game.AppControls.CameraControl
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.NPC.PlayerCharacter
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerHorseMountTouchHandler
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerNPCTouchHandler
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LegendsOfRaavana : SimpleApplication() {

    // instanced scene node
    private lateinit var instanceNode: InstancedNode

    //cross hair needed values
    private lateinit var crossHairNode: Node
    private var elaspedCrossHairScaleTime = 0.0f

    //Player P-NPC needed vars
    private lateinit var playerPathTrace: ArrayDeque<Vector3f>

    //player mount
    private var playerMountControl: PlayerHorseControl? = null
    private lateinit var playerMountRootNode: Node

    //Game Modules
    private var currentLevelState: LevelAppStateAbstract? = null

    //touch
    private var isMoveTouchEventDetected = false
    private var currentTouchHandler: TouchHandlerLevelWiseInterface? = null

    //view model and live data
    private lateinit var gameplayViewModel: GameplayViewModel

    private lateinit var transitionCurtainNode: Node
    private lateinit var playerOnHitAuraGuiNode: Node
    private var levelTransitionInProgress = false
    private var camControl: CameraControl? = null

    // 2d Collectible shell
    private lateinit var collectibleShellNode: Node
    private lateinit var mainScope: CoroutineScope

    // arrow ball
    private var arrowBallMaterialTimer = 0.0f

    //player animation
    private lateinit var upperBodyLayerName: String
    private lateinit var lowerBodyLayerName: String

    // smoothed touch move deltas
    private var dx = 0.0f
    private var dy = 0.0f

    private lateinit var dxMoveSmoother: TouchMoveSmoother
    private lateinit var dyMoveSmoother: TouchMoveSmoother

    override fun simpleUpdate(tpf: Float) {
        super.simpleUpdate(tpf)

        //handle level transition illumination of viewport
        if (gameplayViewModel.startViewPortDarkening) {
            // One of the two runs every frame, so the viewport is always moving toward dark or
            // light.
            this.viewportDarkenOnLevelTransition(tpf)
        } else {
            this.viewPortLightenOnTransitionComplete(tpf)
        }
        currentLevelState?.hasLevelMissionTaskBeingAccomplished(tpf)

        if (currentLevelState is KailashaAppState) {
            if (currentLevelState!=null &&
                !playerCharacterControl.npcData.npcGameState.isDead &&
                !currentLevelState!!.levelIsRestarting) {
                // On failure, levelIsRestarting and isDead are set together, so this branch is
                // skipped on later frames and onDead runs only once.
                if (!currentLevelState!!.isMissionFailed) {
                    currentLevelState!!.hasLevelMissionTaskFailed()
                } else {
                    currentLevelState!!.isMissionAccomplished = false
                    currentLevelState!!.levelIsRestarting = true
                    playerCharacterControl.npcData.npcGameState.isDead = true
                    // postValue is used because simpleUpdate runs on the render thread, not the
                    // Android main thread.
                    gameplayViewModel.isPlayerDeadLiveData.postValue(true)
                    playerCharacterControl.npcData.onDead(this)
                }
            }
        }

        currentLevelState?.let {
            // levelTransitionInProgress and clearing isMissionAccomplished make this block run
            // once per completed level, not every frame.
            if (it.isMissionAccomplished && !levelTransitionInProgress) {
                collectibleShellNode.cullHint = Spatial.CullHint.Always
                playerOnHitAuraGuiNode.cullHint = Spatial.CullHint.Always

                levelTransitionInProgress = true
                gameplayViewModel.levelCompletedTransitionInProgress.postValue(true)
                currentLevelState?.isMissionAccomplished = false
                if (currentLevelState?.levelHasCollectibles == true) {
                    onLevelCollectibleCollected()
                }

                // non-blocking delay with coroutine
                gameplayViewModel.startViewPortDarkening = true
                // Darkening is given 2.0 while the switch waits 3000 ms, so the viewport is dark
                // before the next level loads.
                gameplayViewModel.viewPortDarkeningTimer = 2.0f
                // A zero walk direction stops the player in place during the transition.
                playerCharacterControl.npcData.walkControl.setWalkDirection(Vector3f(0.0f, 0.0f, 0.0f))
                // The transition is queued with enqueue so it runs on the render thread. It sits
                // in finally, so it still runs if the delay is cancelled.
                mainScope.launch {
                    try {
                        // Non-blocking delay: suspends this coroutine (not the whole thread!)
                        delay(3000L) // 3 seconds in milliseconds
                    } catch (e: CancellationException) {
                        // cancellation is swallowed so the transition below still runs
                    } finally {
                        // runs after the delay, also when it was interrupted
                        enqueue(Runnable {
                            transitionToNextLevelOnComplete(
                                gameplayViewModel.currentLevel.value!!,
                                gameplayViewModel.currentSubLevel
                            )
                        })
                    }
                }
            }
        }

        // A LiveData with no value yet returns null, and null == false is false, so gameplay input
        // stays off until the flag has been posted at least once.
        if (gameplayViewModel.levelCompletedTransitionInProgress.value == false) {
            if (isMoveTouchEventDetected) {
                // The smoothers average recent touch deltas, so camera rotation follows the mean
                // rather than single jittery samples.
                dxMoveSmoother.checkAndUpdateIfAnyFramesSkipped()
                dx = dxMoveSmoother.averageOfDeltaList

                dyMoveSmoother.checkAndUpdateIfAnyFramesSkipped()
                dy = dyMoveSmoother.averageOfDeltaList

                if (currentTouchHandler is PlayerNPCTouchHandler) {
                    myCameraRotateAroundPlayer(dx, dy)
                } else if (currentTouchHandler is PlayerHorseMountTouchHandler) {
                    myCameraRotateWhenPlayerMounted(dx, dy)
                }
            }

            // The audio listener follows the camera, so positional sounds are heard from the view
            // point.
            listener.location = camera?.location
            listener.rotation = camera?.rotation

            // if player has been hit update life and adjust hit animation

            if (playerCharacterControl.npcData.npcGameState.isDead
                || playerCharacterControl.npcData.npcGameState.currentHealth <= 0.0f
            ) {
                playerCharacterControl.npcData.updateOnBeingHitByVFXOrThrowOrShock(
                    this,
                    null,
                    playerCharacterControl.npcData.npcGameState.hitAnimToBePlayed,
                    tpf

                )
            } else {
                //CROSS HAIR SCALING
                if (gameplayViewModel.shouldCrossHairScale) {
                    //seek the inner picture scale
                    innerCrossHairScaling((crossHairNode.getChild(1)) as Picture, tpf, elaspedCrossHairScaleTime)
                    elaspedCrossHairScaleTime += tpf
                }

                camControl?.let {
                    // The pan direction is chosen only when the movement timer is zero. Advancing
                    // the timer here stops it being chosen again next frame.
                    if (it.cameraTimeSinceMovementStart == 0.0f && gameplayViewModel.cameraPanInProgress) {
                        if (gameplayViewModel.cameraPanClickedToggle) {
                            it.cameraMovementTowardsPlayerNeeded = true
                            it.cameraMovementAwayFromPlayerNeeded = false
                        } else {
                            it.cameraMovementTowardsPlayerNeeded = false
                            it.cameraMovementAwayFromPlayerNeeded = true
                        }
                        it.cameraTimeSinceMovementStart =
                            it.cameraTimeSinceMovementStart + tpf
                    }
                }


                if (gameplayViewModel.playerJumpButtonDown
                    && !playerCharacterControl.npcData.npcGameState.isJumpingInProgress
                ) {
                    playerCharacterControl.npcData.playerJump()
                    // The button is cleared after use, so one press gives one jump.
                    gameplayViewModel.playerJumpButtonDown = false
                }

                val playerModelNode: Node =
                    (((playerCharacterControl.npcData.holderNode.getChild(0) as Node)
                        .getChild(0)) as Node)
                val animComposer: AnimComposer = playerCharacterControl.npcData.animControl

                if (gameplayViewModel.currentWeapon != null) {
                    gameplayViewModel.currentWeapon?.weaponType?.let {
                        playerCharacterControl.npcData.shoot(
                            this,
                            it,
                            animComposer,
                            camera.direction,
                            tpf,
                            emitterArray = playerCharacterControl.npcData.shockwaveEmitter
                        )
                    }
                }

                // Weapon changes wait until the current shot finishes, so a shooting animation is
                // not cut off.
                if (gameplayViewModel.weaponHasChanged
                    && !playerCharacterControl.npcData.npcGameState.isShootingInProgress
                ) {
                    weaponChangeUpdateHelper()
                }

                // Hit reactions wait for shooting to end. Analog movement is skipped while hit or
                // jumping.
                if (playerCharacterControl.npcData.npcGameState.isHitByPlayerOrNPC
                    && !playerCharacterControl.npcData.npcGameState.isShootingInProgress
                ) {
                    if (gameplayViewModel.isArmourDonned) {
                        playerCharacterControl.npcData.updateOnBeingHitWhenDonnedArmour(this, null, tpf)
                    } else {
                        playerCharacterControl.npcData.updateOnBeingHitByVFXOrThrowOrShock(
                            this,
                            null,
                            playerCharacterControl.npcData.npcGameState.hitAnimToBePlayed,
                            tpf
                        )
                    }
                } else {
                    if (!playerCharacterControl.npcData.npcGameState.isJumpingInProgress) {
                        analogMovementHelper(tpf)
                    }
                }

                if (playerCharacterControl.npcData.npcGameState.isJumpingInProgress) {
                    if (playerFootStepSound.status != AudioSource.Status.Stopped) {
                        playerFootStepSound.stop()
                    }
                    // While the timer is positive, the jump only counts down. Once it reaches
                    // zero, the jump ends on landing, or when the timer reaches -2.0. That caps
                    // airborne time at 2 seconds past the start delay.
                    if (PlayerCharacter.jumpingIsOnGroundTimer <= 0.0f) {
                        playerOnHitAuraGuiNode.cullHint = Spatial.CullHint.Always

                        if ((!playerCharacterControl.npcData.walkControl.isOnGround)
                            && (!(PlayerCharacter.jumpingIsOnGroundTimer <= -2.0f))
                        ) {
                            // The jump button is cleared while airborne, so a press in mid-air
                            // does not start a second jump on landing.
                            gameplayViewModel.playerJumpButtonDown = false
                            PlayerCharacter.jumpingIsOnGroundTimer -= tpf
                        } else {
                            playerCharacterControl.npcData.npcGameState.isJumpingInProgress = false
                            val animControl: AnimComposer = playerCharacterControl.npcData.animControl
                            // Stand is restored only if Jump is still playing on a layer, so an
                            // action started during the jump is not overridden.
                            if (animControl.getCurrentAction(upperBodyLayerName)==animControl.action("Jump")
                                || animControl.getCurrentAction(lowerBodyLayerName)==animControl.action("Jump"))
                            {
                                animControl.setCurrentAction("Stand",upperBodyLayerName)
                                animControl.setCurrentAction("Stand",lowerBodyLayerName)
                            }
                        }

                    } else {
                        PlayerCharacter.jumpingIsOnGroundTimer -= tpf
                    }
                }

                //Player P-NPC traces for Path
                playerPathTrace.addFirst(
                    (playerCharacterControl.npcData.holderNode.localTranslation.clone())
                )
                // One entry is added and one removed per frame, so the trace keeps a fixed length.
                // ArrayDeque.removeLast throws on an empty deque, so the trace must be filled
                // before the first update. Each entry is a clone, so later moves of the holder
                // node don't change past points.
                playerPathTrace.removeLast()

            }

            // PLAYER MOUNT CHECKING
            if (playerCharacterControl.npcData.npcGameState.isMounted) {
                // Handlers are swapped only when the current one differs, so the camera reset and
                // spine reset happen once per mount. The cast needs currentTouchHandler to be a
                // LevelTouchHandlerAbstract, or it throws ClassCastException.
                if (currentTouchHandler != PlayerHorseMountTouchHandler.getInstance(this)) {
                    //register mount handler
                    PlayerHorseMountTouchHandler.getInstance(this).registerHandler()

                    // set this change onto Camera Control
                    this.camControl?.let {
                        it.currentTouchHandler = currentTouchHandler as LevelTouchHandlerAbstract
                    }
                    //reset camera to default postion
                    camControl?.resetCameraOnMountOrUnMount(
                        playerCharacterControl.npcData.npcGameState.isMounted
                    )

                    // reset spine bone to default pose
                    playerCharacterControl.npcData.rotateSpineBoneToAngle(0.0f)
                }

                //check if player has left the mount
                if (!gameplayViewModel.requestToMount) {
                    playerMountControl?.let {
                        it.mountNPCAbstract
                            ?.detachNPCFromMount(playerCharacterControl.npcData)

                        // Same one-time guard on dismount: the camera and spine are reset only on
                        // the frame the handler changes back.
                        if (currentTouchHandler != PlayerNPCTouchHandler.getInstance(this)) {

                            // register PlayerTouchHandler
                            //clear mount handler
                            PlayerNPCTouchHandler.getInstance(this).registerHandler()

                            // set this change onto Camera Control
                            this.camControl?.let {
                                it.currentTouchHandler =
                                    currentTouchHandler as LevelTouchHandlerAbstract
                            }
                            //reset camera to default postion
                            camControl?.resetCameraOnMountOrUnMount(
                                playerCharacterControl.npcData.npcGameState.isMounted
                            )
                            // RESET SPINE POSE
                            playerCharacterControl.npcData.resetSpineBoneRotation()
                        }
                    }
                }
            } else {
                //mount button active when within 5 units of the target mount
                val playerMountDistance: Float =
                    if (playerMountRootNode.children.size == 0) {
                        if (Float.POSITIVE_INFINITY <= 5.0f) {
                            //post liveData to show mount icon
                            gameplayViewModel.mountButtonAvailableLiveData.postValue(true)
                        } else {
                            if (gameplayViewModel.mountButtonAvailableLiveData.value == true) {
                                gameplayViewModel.mountButtonAvailableLiveData.postValue(false)
                            }
                        }
                        // With no mount node, the distance is taken as infinite, so the player is
                        // never within range.
                        Float.POSITIVE_INFINITY
                    } else {
                        playerMountRootNode.getChild(0).worldTranslation
                            .distance(playerCharacterControl.npcData.holderNode.localTranslation).also {
                                if (it <= 5.0f) {
                                    //post liveData to show mount icon
                                    gameplayViewModel.mountButtonAvailableLiveData.postValue(true)

                                } else {//hide mount icon
                                    // False is posted only when the icon is currently shown, so
                                    // LiveData is not flooded every frame. value may lag one
                                    // frame, since postValue is delivered later.
                                    if (gameplayViewModel.mountButtonAvailableLiveData.value == true) {
                                        gameplayViewModel.mountButtonAvailableLiveData.postValue(false)

                                    }
                                }
                            }

                    }

                //attach S-NPC to mount
                if (!playerCharacterControl.npcData.npcGameState.isShootingInProgress
                    && !playerCharacterControl.npcData.npcGameState.isJumpingInProgress
                    && !playerCharacterControl.npcData.npcGameState.isDeadAnimInProgress
                    && !playerCharacterControl.npcData.npcGameState.isDead
                ) {
                    //user has clicked to on the mount button
                    if (gameplayViewModel.requestToMount) {
                        // The mount is loaded on the first mount request, and only if the level
                        // allows it.
                        if (playerMountControl == null) {
                            //check if level needs mount
                            val levelNo =
                                gameplayViewModel.currentLevel.value
                            val subLevelNo =
                                gameplayViewModel.currentSubLevel
                            levelNo?.let { loadPlayerMountIfLevelallows(it, subLevelNo) }
                        }
                        playerMountControl?.let {
                            it.mountNPCAbstract
                                ?.attachNpcToMount(playerCharacterControl.npcData, playerMountControl!!)
                        }
                        //reset camera settings
                        camControl?.resetCameraOnMountOrUnMount(
                            playerCharacterControl.npcData.npcGameState.isMounted
                        )
                    }

                }
            }

            val tmpPlayerTranslation: Vector3f? =
                playerCharacterControl.npcData.holderNode.getChild(0).worldTranslation
            tmpPlayerTranslation?.let {
                currentLevelState?.checkIfNeedToMoveTree(tpf, tmpPlayerTranslation, instanceNode)
            }

            //push player back when outside map bounds.
            currentLevelState?.pushPlayerIfNotInMapBounds(playerCharacterControl)

        } else {
            //stop footstep sound during the level transition
            if (playerFootStepSound.status !== AudioSource.Status.Stopped) {
                playerFootStepSound.stop()
            }
        }

        // transitionCurtainNode
        transitionCurtainNode.localTranslation = camera.location
            .add(camera.direction.normalize().mult(camera.frustumNear + 0.0001f))
            .add(camera.left.normalize().mult(5.0f))
            .add(
                camera.up.negate().normalize().mult((camera.height * 5.0f) / camera.width)
            )
        // A half turn around Y makes the curtain face back toward the camera.
        transitionCurtainNode.localRotation = camera.rotation.mult(
            Quaternion().fromAngles((0.0f), (-PI.toFloat()), (0.0f))
        )

        //adjusting scale of arrow ball emit material
        arrowBallMaterial.setFloat("Time1", arrowBallMaterialTimer)
        // Time2 runs slightly behind Time1, e.g. 0.65 / 1.02 ≈ 0.637, which keeps the two channels
        // out of step.
        arrowBallMaterial.setFloat("Time2", arrowBallMaterialTimer / 1.02f)

        if (arrowBallMaterialTimer <= 0.0f) {
            arrowBallMaterialTimer = 0.65f
        } else {
            // Each frame takes off at most 0.04, so a long frame cannot skip the cycle. At tpf 0.1
            // it still takes about 17 frames to go from 0.65 down to zero, where the timer resets
            // to 0.65.
            arrowBallMaterialTimer -= if (tpf > 0.04f) 0.04f else tpf
        }

    }


}
