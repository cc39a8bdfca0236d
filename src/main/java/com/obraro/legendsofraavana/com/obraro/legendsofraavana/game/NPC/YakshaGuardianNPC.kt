/*
 * Defines an enemy NPC that loads its own model, material, weapon and footstep sound, and whose
 * only attack is a ground shockwave. initializeNPCData runs the base setup, then builds a
 * one-particle emitter and styles it as a shockwave. shoot sends the shockwave shoot type to
 * shockWaveOrSpecialShoot and clears the shooting flag for any other type. shockWaveOrSpecialShoot
 * is called frame after frame: one call starts a frozen attack clip, later calls advance its time
 * by tpf, fire the blast once past throwTimeFactor of the clip, damage the player by distance, and
 * reset all attack state near the clip's end.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC

import com.jme3.anim.AnimComposer
import com.jme3.asset.AssetManager
import com.jme3.asset.MaterialKey
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.audio.AudioSource
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.control.BetterCharacterControl
import com.jme3.effect.ParticleEmitter
import com.jme3.effect.ParticleMesh
import com.jme3.material.Material
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.walkDirection
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract

/*

This is a subclass of NPCAbstract, focused on constructing Yaksha Guardian NPC
 */

class YakshaGuardianNPC(val app : LegendsOfRaavana, assetManager: AssetManager, rootNode: Node) : NPCAbstract(assetManager, rootNode) {

    /**
     * Named holder node for this NPC; its world translation is the origin for the blast direction
     * and the emitter position.
     */
    override val holderNode: Node = Node(yakshaGuardianHolderNodeName)

    override val npcAssetAddress: String = "Models/Yaksha Kingdom/LevelNpc/YakshaGuardian.j3o"

    /**
     * Radius 3.85, height 8.85 and mass 1500 for the jME character control; it is built lazily on
     * first access.
     */
    override val walkControl: BetterCharacterControl by lazy { BetterCharacterControl(3.85f, 8.85f, 1500f) }

    override var attachmentBoneName: String = "weapon.R"
        protected set

    /**
     * Reuses the material from the asset cache if it is there, otherwise loads it from the same
     * path.
     */
    override var commonNPCAndWeaponMaterial: Material = assetManager.getFromCache(MaterialKey("Materials/Generated/Yaksha Kingdom/YakshaGuardian.j3m")) as Material? ?: assetManager.loadMaterial("Materials/Generated/Yaksha Kingdom/YakshaGuardian.j3m")

    /**
     * 5000 maximum health and a base damage of 40, which the shockwave multiplies by a distance
     * factor.
     */
    override val npcGameState: NPCGameState = NPCGameState(MAX_HEALTH = 5000f, damageInflictedOnHit = 40f, hitAnimToBePlayed = "HitThrowVFX")

    override val defaultNPCWeaponType = WeaponType.YAKSHAGUARDIANDANDA

    override val defaultNPCWeaponAssetName: String = "Models/Yaksha Kingdom/LevelNpc/YakshaArmyDanda.j3o"

    override val defaultNPCThrowableWeaponType = WeaponType.YAKSHAGUARDIANDANDA

    /**
     * Fraction of the attack clip's length that must pass before the blast fires, e.g. 0.5 on a 2
     * s clip fires at 1.0 s.
     */
    override val throwTimeFactor: Float = 0.5f

    override val npcFootStepSound: AudioNode by lazy { AudioNode(assetManager, YakshaGuardianNPCSoundName, AudioData.DataType.Buffer) }

    override fun initializeNPCData(renderManager: RenderManager?, bulletAppState: BulletAppState, currWeaponNode: Node?, currWeaponType: WeaponType?, currWeaponBone: String?, materialMap: Map<VFXType, Material>) {

        super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap)

        // One triangle particle; configureShockwaveParticle gives it the flat warp shockwave look.
        emitter = ParticleEmitter(YakshaGuardianNPCEmitterName, ParticleMesh.Type.Triangle, 1)

        app.configureShockwaveParticle(VFXType.FlatWarpShockwave, emitter)

    }

    override fun shoot(appMain: LegendsOfRaavana?, weaponType: WeaponType, animComposer: AnimComposer, direction: Vector3f, tpf: Float, npcShootType: ShootType, shootVFXAnimName: String, LRShootAnimName: String, throwAttackAnimName: String, shockWaveSpecialAttackAnimName: String, shockwaveEmitter: ParticleEmitter?, standAnimName: String, initialThrowAlignment: Quaternion?, throwCallTimeFactor: Float) {

        when(npcShootType){

            // Uses the fixed clip name "ShockwaveAttack" and this NPC's own emitter field, not the
            // shockwaveEmitter argument.
            ShootType.ShockwaveSpecialShoot -> shockWaveOrSpecialShoot(appMain, weaponType, animComposer, direction, tpf, "ShockwaveAttack", standAnimName, emitter)

            else -> npcGameState.isShootingInProgress = false

        }

    }

    override fun shockWaveOrSpecialShoot(appMain: LegendsOfRaavana?, weaponType: WeaponType, animComposer: AnimComposer, direction: Vector3f, tpf: Float, shockwaveShootAnimName: String, standAnimName: String, shockwaveEmitter: ParticleEmitter?) {

        // Without the app or an emitter there is nothing to fire, so the attack ends at once and
        // the caller will not wait on it.
        if (appMain == null || shockwaveEmitter == null) {

            npcGameState.isShootingInProgress = false

            return

        }

        if(!npcThrowHasBeenCalled && animComposer.currentAction != animComposer.action(shockwaveShootAnimName)) {

            animComposer.setCurrentAction(shockwaveShootAnimName)

            // Speed 0 freezes the clip so its time is moved only by the tpf step at the end of
            // this method.
            animComposer.currentAction.speed = 0.0

            // Marks the attack as started so later frames take the else branch until the reset
            // clears it.
            npcThrowHasBeenCalled = true

            walkControl.walkDirection = direction

            walkControl.setViewDirection(direction)

            //stop the foot-step sfx while NPC is in shootThrow animation
            if(npcFootStepSound.status != AudioSource.Status.Stopped)
                npcFootStepSound.stop()

        } else {

            // The emitter stays enabled until the reset below, so this check lets the blast fire
            // only once per attack.
            if (!shockwaveEmitter.isEnabled && animComposer.time >= throwTimeFactor * animComposer.currentAction.length) {

                val shootDir: Vector3f = appMain.playerCharacterControl.npcData.holderNode.worldTranslation.subtract(holderNode.worldTranslation)

                // Zeroing y before normalizing keeps the blast on the horizontal plane even when
                // the player stands higher or lower.
                val shootDirNorm: Vector3f = shootDir.mult(1f, 0f, 1f).normalize()

                // Places the emitter 5 units from the NPC toward the player and 0.25 units up;
                // that point is also the blast centre for the hit test.
                shockwaveEmitter.localTranslation = holderNode.worldTranslation.add(shootDirNorm.mult(5f)).add(0f, 0.25f, 0f)

                shockwaveEmitter.isEnabled = true

                shockwaveEmitter.setInWorldSpace(true)

                shockwaveEmitter.emitAllParticles()

                val shockwaveSound = bossNpcShockwaveSound

                // Places the sound at the NPC's local transform so it plays from the attacker.
                shockwaveSound.localTranslation = holderNode.localTranslation

                shockwaveSound.localRotation = holderNode.localRotation

                if(shockwaveSound.status != AudioSource.Status.Playing)
                    shockwaveSound.play()

                val wasNPCHit = appMain.playerCharacterControl.npcData.checkIfNPCWithinBlastRadius(appMain.playerCharacterControl.npcData as NPCAbstract, shockwaveEmitter.localTranslation, YakshaGuardianShockwaveBlastRadius)

                if(wasNPCHit.second) {

                    val npcData = appMain.playerCharacterControl.npcData

                    npcData.npcGameState.isHitByPlayerOrNPC = true

                    npcData.npcGameState.hitAnimToBePlayed = "HitThrowVFX"

                    //Add hit related damage to the opposing NPC according to distance from blast centre

                    if (npcData.npcGameState.currentHealth > 0f && !npcData.npcGameState.isDead) {

                        // Closer hits hurt more: with base damage 40, a distance of 20 costs 120
                        // health, 45 costs 80, and anything past 60 costs 60.
                        val hitDamageFactor = if (wasNPCHit.first <= 30f)
                            3f
                        else if (wasNPCHit.first <= 60f)
                            2f
                        else
                            1.5f

                        if(appMain.gameplayViewModel.isArmourDonned && appMain.gameplayViewModel.currentDonnedArmourHealth.value != null)
                            // While armour is worn and has a health value, the factor and base
                            // damage go to armourHealthUpdate and the player's own health is
                            // untouched.
                            npcData.armourHealthUpdate(appMain, hitDamageFactor, npcData as NPCAbstract, npcGameState.damageInflictedOnHit)
                        else {

                            npcData.npcGameState.currentHealth -= hitDamageFactor * npcGameState.damageInflictedOnHit

                            // Sends both health values as whole percentages, e.g. the player at
                            // 450 of 1000 gives 45 and this NPC at 5000 of 5000 gives 100.
                            appMain.gameplayViewModel.setCurrentPlayerHealthScore(
                                (appMain.playerCharacterControl.npcData.npcGameState.currentHealth * 100 / appMain.playerCharacterControl.npcData.npcGameState.MAX_HEALTH).toInt(),
                                (npcGameState.currentHealth * 100 / npcGameState.MAX_HEALTH).toInt()
                            )

                        }
                    }
                }
            }

            // Ends the attack at 96% of the clip, e.g. at 1.92 s of a 2 s clip, before the clip
            // runs out.
            if(animComposer.time >= 0.96f * animComposer.currentAction.length) {

                animComposer.currentAction.speed = 1.0

                // A mounted NPC whose clips include the mount animation switches to it only on a
                // horse or airaavat; other mount types keep the current action. Any other NPC
                // returns to the stand clip.
                if(npcGameState.isMounted && animComposer.animClipsNames.contains(mountAnimationName)) {
                    if(mountControl?.mountNPCAbstract?.mountType == MountNPCAbstract.MountType.HORSE || mountControl?.mountNPCAbstract?.mountType == MountNPCAbstract.MountType.AIRAAVAT)
                        animComposer.setCurrentAction(mountAnimationName)
                } else
                    animComposer.setCurrentAction(standAnimName)

                npcGameState.isShootingInProgress = false

                npcThrowHasBeenCalled = false

                // Rewinds the clip so the next attack starts from zero.
                animComposer.time = 0.0

                shockwaveEmitter.killAllParticles()

                shockwaveEmitter.isEnabled = false

            }

            // After the reset the flag is false, so time stays at 0 and does not creep forward.
            if(npcGameState.isShootingInProgress)
                animComposer.time += tpf

        }

    }

    companion object{

        const val YakshaGuardianNPCSoundName = "Sounds/YakshaGuardianFootStep.ogg"

        val YakshaGuardianNPCEmitterName: String = "YakshaGuardianNPCEmitter"

        /**
         * Radius given to checkIfNPCWithinBlastRadius; the damage tiers at 30 and 60 lie inside
         * it, so hits from 60 to 86 take the 1.5 factor.
         */
        val YakshaGuardianShockwaveBlastRadius = 86f

        val yakshaGuardianHolderNodeName: String = "YakshaGuardianNPCHolder"

    }
}
