/*
 * Runs one NPC's shockwave attack across successive frames. The first call starts the shoot clip
 * paused and stops the NPC. Later calls step the clip time by tpf, release the blast and damage
 * the player once the time passes shockwaveTimeFactor of the clip, then restore the stand or mount
 * clip near its end. The emitter's enabled state marks that the current shot's blast has already
 * fired, while npcThrowHasBeenCalled and isShootingInProgress carry the shot from one call to the
 * next.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces

import com.jme3.anim.AnimComposer
import com.jme3.audio.AudioSource
import com.jme3.effect.ParticleEmitter
import com.jme3.math.Vector3f
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.YakshaGuardianNPC
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract

interface ShockwaveMethodInterface {
    /**
     * If appMain or the emitter is null, the shot is cancelled by clearing isShootingInProgress.
     */
    fun shockWaveShoot(
        appMain: LegendsOfRaavana?,
        npcData : NPCAbstract,
        weaponType: WeaponType,
        animComposer: AnimComposer,
        direction: Vector3f,
        tpf: Float,
        shockwaveShootAnimName: String,
        standAnimName: String,
        shockwaveEmitter: ParticleEmitter?,
        shockwaveTimeFactor : Float
    ) {
        if(appMain != null && shockwaveEmitter != null) {
            // A new shot starts when the throw flag is clear or the shockwave clip is not the
            // current action.
            if (!npcData.npcThrowHasBeenCalled && animComposer.currentAction != animComposer.action(
                    shockwaveShootAnimName
                )
            ) {
                // Speed 0 leaves the timing to this method, which advances the clip time by tpf
                // further down.
                animComposer.setCurrentAction(shockwaveShootAnimName)
                animComposer.currentAction.speed = 0.0   // pause the animation at 0th frame
                npcData.npcThrowHasBeenCalled = true
                // Set the character to stand still while throwing, send the direction towards player for throwing direction.
                npcData.walkControl.setWalkDirection(
                    npcData.walkControl.getWalkDirection(null).mult(0.0f))
                npcData.walkControl.viewDirection = direction
                if(npcData.npcFootStepSound.status != AudioSource.Status.Stopped){
                    npcData.npcFootStepSound.stop()
                }
            }
            else {
                // Calculate the shockwave translation to be 5f distance
                if(!shockwaveEmitter.isEnabled) {
                    // Release the shockwave once the animation reaches the damage point.
                    if(animComposer.time >= shockwaveTimeFactor * animComposer.currentAction.length) {
                        // The Y component is zeroed before normalizing, so the blast spawns level
                        // with the NPC rather than tilted toward the player's height.
                        val dir =
                            appMain.playerCharacterControl.npcData.holderNode.worldTranslation
                                .subtract(npcData.holderNode.worldTranslation).mult(1f, 0f, 1f)
                                .normalize()
                        // The blast is placed 5 units toward the player and 0.25 above the NPC's
                        // origin.
                        val shockWavePos = npcData.holderNode.worldTranslation.add(
                            dir.mult(
                                5f
                            )
                        ).add(Vector3f(0f, 0.25f, 0f))
                        shockwaveEmitter.setLocalTranslation(shockWavePos)
                        shockwaveEmitter.isEnabled = true
                        shockwaveEmitter.isInWorldSpace = true
                        shockwaveEmitter.emitAllParticles()
                        if (npcData.bossNpcShockwaveSound.status != AudioSource.Status.Playing) {
                            npcData.bossNpcShockwaveSound.setLocalTranslation(npcData.holderNode.localTranslation)
                            npcData.bossNpcShockwaveSound.setLocalRotation(npcData.holderNode.localRotation)
                            npcData.bossNpcShockwaveSound.play()
                        }
                        // The first value is the player's distance from the blast centre, and the
                        // second is whether that distance lies within the guardian blast radius.
                        val distAndInRangeData =
                            appMain.playerCharacterControl.npcData.checkIfNPCWithinBlastRadius(
                                appMain.playerCharacterControl.npcData as NPCAbstract,
                                shockwaveEmitter.localTranslation,
                                YakshaGuardianNPC.YakshaGuardianShockwaveBlastRadius
                            )
                        if (distAndInRangeData.second) {
                            val playerNPCData = appMain.playerCharacterControl.npcData
                            // Subtract armour health or directly subtract current health of player if armour not donned.
                            if (appMain.gameplayViewModel.isArmourDonned && appMain.gameplayViewModel.currentDonnedArmourHealth.value != null) {
                                // Armour damage scales with distance: at 15 units the factor is
                                // 3.5, at 30 it is 2 and beyond 40 it is 1.5, multiplied by the
                                // NPC's damageInflictedOnHit.
                                val armourDamageFactor = if (distAndInRangeData.first <= 20f)
                                    3.5f
                                else if (distAndInRangeData.first <= 40f)
                                    2f
                                else
                                    1.5f
                                appMain.updateArmourHealthHelper(npcData.npcGameState.damageInflictedOnHit * armourDamageFactor)
                            } else {
                                // The hit flag and hit animation are set before the health check,
                                // so they are set even when the player is already at zero health.
                                playerNPCData.npcGameState.isHitByPlayerOrNPC = true
                                playerNPCData.npcGameState.hitAnimToBePlayed = "HitThrowVFX"
                                if (playerNPCData.npcGameState.currentHealth > 0 && !playerNPCData.npcGameState.isDead) {
                                    playerNPCData.npcGameState.currentHealth -=
                                        npcData.npcGameState.damageInflictedOnHit
                                    // Health is reported as an integer percentage: 45 out of a
                                    // MAX_HEALTH of 150 gives 30.
                                    appMain.gameplayViewModel.setCurrentPlayerHealthScore(
                                        ((playerNPCData.npcGameState.currentHealth * 100) / playerNPCData.npcGameState.MAX_HEALTH).toInt(),
                                        null
                                    )
                                }
                            }
                        }
                    }
                }
                // At 96% of the clip (1.92 s of a 2 s clip) the shot ends. A mounted NPC whose
                // mount clip exists goes back to that clip on a horse or airaavat and keeps the
                // current action on other mount types; any other NPC returns to the stand clip.
                if (animComposer.time >= 0.96f * animComposer.currentAction.length) {
                    animComposer.currentAction.speed = 1.0
                    // Mount Animation
                    if(npcData.npcGameState.isMounted &&
                        animComposer.animClipsNames.contains(npcData.mountAnimationName)
                    ){
                        val mountType = npcData.mountControl?.mountNPCAbstract?.mountType
                        if (mountType == MountNPCAbstract.MountType.HORSE ||
                                mountType == MountNPCAbstract.MountType.AIRAAVAT) {
                            animComposer.setCurrentAction(npcData.mountAnimationName)
                        }
                    }
                    else {
                        animComposer.setCurrentAction(standAnimName)
                    }
                    // Clearing both flags, rewinding the time and disabling the emitter lets the
                    // next call start a fresh shot.
                    npcData.npcGameState.isShootingInProgress = false
                    npcData.npcThrowHasBeenCalled = false
                    animComposer.time = 0.0
                    shockwaveEmitter.killAllParticles()
                    shockwaveEmitter.isEnabled = false
                }
                // After the reset above the flag is clear, so the time stays at 0.
                if (npcData.npcGameState.isShootingInProgress) animComposer.time += tpf
            }
        }
        else {
            npcData.npcGameState.isShootingInProgress = false
        }
    }
}
