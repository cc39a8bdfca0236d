package com.obraro.legendsofraavana.game

import com.jme3.anim.AnimComposer
import com.jme3.app.SimpleApplication
import com.jme3.audio.AudioSource
import com.jme3.math.FastMath
import com.jme3.math.Vector3f
import com.jme3.scene.Node
import com.obraro.legendsofraavana.Interfaces.TouchHandlerLevelWiseInterface
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerHorseMountTouchHandler
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerNPCTouchHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Per-frame bow handling; it only acts when the player or horse-mount touch handler is active.
 */
class LegendsOfRaavana : SimpleApplication() {
    private val mainScope: CoroutineScope
    private var currentTouchHandler: TouchHandlerLevelWiseInterface? = null
    private var throwHasBeenCalled = false
    val gameplayViewModel: GameplayViewModel

    fun playerBowArrowShootHelper(
        npcAbstract: NPCAbstract,
        animComposer: AnimComposer,
        tpf: Float
    ) {
        if (currentTouchHandler is PlayerNPCTouchHandler ||
            currentTouchHandler is PlayerHorseMountTouchHandler
        ) {
            // The casts throw ClassCastException if the holder's first child, or that child's
            // first child, is not a Node.
            val playerBowAnimComposer =
                playerCharacterControl.npcData.getPlayerBowRigNode(((npcAbstract.holderNode.getChild(0) as Node).getChild(0) as Node))
                    .getControl(AnimComposer::class.java)
            // The draw phase runs only while the shoot button is held and the current weapon has a
            // quantity above zero.
            if (gameplayViewModel.currentWeapon != null && gameplayViewModel.currentWeapon!!.quantity > 0 && gameplayViewModel.shootButtonDownDetected) {

                playerCharacterControl.npcData.interruptHitAnimToShoot(this)
                if (!playerCharacterControl.npcData.npcGameState.isShootingInProgress ) {
                    if (animComposer.getCurrentAction(upperBodyLayerName) != animComposer.action(
                            "BowAttack"
                        )
                    ) {
                        // This is the first frame of a draw. BowAttack and BowPullOnly start at
                        // speed 0, so their time moves only through updateAnimTimeHelper. The
                        // method then returns, so the draw starts advancing on the next frame.
                        if (playerFootStepSound.status != AudioSource.Status.Stopped) {
                            playerFootStepSound.stop()
                        }
                        animComposer.setCurrentAction("BowAttack", upperBodyLayerName)
                        animComposer.getCurrentAction(upperBodyLayerName).speed = 0.0
                        if (playerBowAnimComposer.currentAction != playerBowAnimComposer.action(
                                "BowPullOnly"
                            )
                        ) {
                            playerBowAnimComposer.setCurrentAction("BowPullOnly")
                            playerBowAnimComposer.currentAction.speed = 0.0
                        }
                        playerCharacterControl.npcData.npcGameState.isShootingInProgress = true
                        // Tilt the spine to aim the bow; when mounted the bias is added to the current spine angle
                        if (playerCharacterControl.npcData.npcGameState.isMounted) {
                            // If a throw is already pending, no bias is added. This matches the
                            // end branch, which removes the bias only when throwHasBeenCalled is
                            // set.
                            if (!throwHasBeenCalled) {
                                playerCharacterControl.npcData.rotateSpineBoneToAngle(
                                    playerCharacterControl.npcData.spineBoneAngleInRadian[1] + playerCharacterControl.npcData.bowShootInitialAngleBiasInDeg * FastMath.DEG_TO_RAD
                                )
                            }

                        } else {
                            playerCharacterControl.npcData.rotateSpineBoneToAngle(playerCharacterControl.npcData.bowShootInitialAngleBiasInDeg * FastMath.DEG_TO_RAD)
                        }
                        return
                    }
                }

                // While the button is held, time advances only up to 70% of the length. The
                // release check sits in the button-up branch, so the arrow never leaves during the
                // hold.
                if (playerCharacterControl.npcData.bowAttackAnimTime < animComposer.getCurrentAction(
                        upperBodyLayerName
                    ).length * 0.7f
                ) {
                    updateAnimTimeHelper(
                        tpf,
                        animComposer,
                        upperBodyLayerName,
                        playerBowAnimComposer,
                        1.5f
                    )
                } else {
                    val currentTime = animComposer.getTime(upperBodyLayerName).toFloat()
                    resetAnimTimeHelper(
                        currentTime,
                        animComposer,
                        upperBodyLayerName,
                        playerBowAnimComposer
                    )
                }

            } else if (animComposer.getCurrentAction(upperBodyLayerName) == animComposer.action("BowAttack")) {
                // The bound is the length minus one step of tpf * 1.5. For a length of 2.0 and tpf
                // of 0.016, time stops advancing past 1.976, so the last step does not overrun the
                // action.
                if (playerCharacterControl.npcData.bowAttackAnimTime <= animComposer.getCurrentAction(
                        upperBodyLayerName
                    ).length - tpf * 1.5
                ) {
                    updateAnimTimeHelper(
                        tpf,
                        animComposer,
                        upperBodyLayerName,
                        playerBowAnimComposer,
                        1.5f
                    )
                    // The arrow is released once the draw animation passes 70% of its length
                    if (!throwHasBeenCalled && playerCharacterControl.npcData.bowAttackAnimTime > animComposer.getCurrentAction(
                            upperBodyLayerName
                        ).length * 0.7f
                    ) {
                        if (gameplayViewModel.currentWeapon != null &&
                            gameplayViewModel.currentWeapon!!.weaponType != null
                        ) {
                            // This is the horizontal distance only, since both y values are
                            // zeroed. For a camera at (0,5,10) and the player at (0,0,0), the
                            // distance is 10.
                            val tempDistance =
                                Vector3f(camera.location.x, 0f, camera.location.z).distance(
                                    Vector3f(
                                        playerCharacterControl.npcData.holderNode.worldTranslation.x,
                                        0f,
                                        playerCharacterControl.npcData.holderNode.worldTranslation.z
                                    )
                                )
                            // The landing point is that distance along the normalized camera
                            // direction, measured from the camera.
                            val tempLandingPoint =
                                camera.location.add(camera.direction.normalize().mult(tempDistance))

                            playerCharacterControl.npcData.getCollisionDataForPlayerOnShoot(
                                tempLandingPoint,
                                gameplayViewModel.currentWeapon!!.weaponType!!,
                                this,
                                gameplayViewModel.shootType,
                                cursorPickingRay(tempLandingPoint),
                                tempDistance
                            )
                        }

                        // This flag makes the release, sound and ammo use happen once per draw. It
                        // is cleared when the animation ends or the shot is abandoned.
                        throwHasBeenCalled = true
                        if (arrowSound.status != AudioSource.Status.Playing) {
                            arrowSound.play()
                        }
                        gameplayViewModel.currentWeapon?.let { currentWeapon ->
                            val dontReduceInventoryArray =
                                WeaponType.listOfSimpleArrowOfPlayer.contains(currentWeapon.weaponType)

                            // Branch order matters. A last VFX arrow that is not a simple arrow is
                            // consumed before the other branches. A SimpleShoot always uses the
                            // SIMPLEBOW entry, whatever the current weapon is.
                            when {
                                currentWeapon.quantity == 1 && !dontReduceInventoryArray && gameplayViewModel.shootType == ShootType.VFXShoot -> {
                                    currentWeapon.quantity -= 1
                                    gameplayViewModel.updateCurrentWeaponQuantity(currentWeapon.quantity)
                                    // Last special arrow used: switch back to the simple bow shortly after
                                    mainScope.launch {
                                        delay(750)
                                        gameplayViewModel.manuallyChangeWeaponType.postValue(
                                            WeaponType.SIMPLEBOW
                                        )
                                    }
                                }

                                gameplayViewModel.shootType == ShootType.SimpleShoot -> {
                                    gameplayViewModel.currentWeaponInventory.value?.let {
                                        it[WeaponType.SIMPLEBOW]?.let { weaponListItem ->
                                            if (weaponListItem.quantity > 0) {
                                                // The SIMPLEBOW quantity never drops below zero, but
                                                // the update still runs when it is zero.
                                                weaponListItem.quantity -= 1
                                            }
                                            gameplayViewModel.updateAnyWeaponQuantity(
                                                weaponListItem.quantity,
                                                WeaponType.SIMPLEBOW
                                            )
                                        }
                                    }
                                }

                                currentWeapon.quantity > 0 -> {
                                    currentWeapon.quantity -= 1
                                    gameplayViewModel.updateCurrentWeaponQuantity(currentWeapon.quantity)
                                }
                            }
                            // Simple arrows are never written to currentInventory in
                            // levelsJsonConfig.
                            if (!dontReduceInventoryArray) {
                                GameHelper.levelsJsonConfig?.apply {
                                    this.currentInventory?.set(
                                        currentWeapon.weaponType,
                                        currentWeapon.quantity
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // The animation is finished. Time resets to 0 and the upper body returns to
                    // Stand. On foot the spine goes back to 0. When mounted, only the bias is
                    // removed.
                    resetAnimTimeHelper(0f, animComposer, upperBodyLayerName, playerBowAnimComposer)
                    animComposer.setCurrentAction("Stand", upperBodyLayerName)
                    if (!playerCharacterControl.npcData.npcGameState.isMounted) {
                        playerCharacterControl.npcData.rotateSpineBoneToAngle(0f)
                    } else if (throwHasBeenCalled) {
                        playerCharacterControl.npcData.rotateSpineBoneToAngle(playerCharacterControl.npcData.spineBoneAngleInRadian[1] - playerCharacterControl.npcData.bowShootInitialAngleBiasInDeg * FastMath.DEG_TO_RAD)
                    }
                    throwHasBeenCalled = false
                }

            } else {
                // The button is not held and BowAttack is not playing, so the shooting state is
                // cleared.
                playerCharacterControl.npcData.npcGameState.isShootingInProgress = false
                gameplayViewModel.shootType = ShootType.NONE
                throwHasBeenCalled = false
            }

        }
    }

}
