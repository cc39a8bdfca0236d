/*
 * Runs the AgniDeva boss or guard NPC, whose main attack fires three projectiles in a fan during
 * one attack animation. shoot() sends the three throw-type requests to throwableShoot and
 * shockwave requests to the inherited shockwave handler. throwableShoot sets the clip's speed to
 * zero and moves its time forward by tpf itself, firing throws at 10%, 36% and 66% of the clip
 * length. Each throw has its own isThrowInProgress flag, held in the MultiThrowControl that
 * multiThrowControlMap stores under defaultNPCThrowableWeaponType. A second particle emitter is
 * created and configured alongside the inherited one and released again in cleanEmitter.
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
import com.jme3.math.FastMath
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.MultiThrowControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.walkDirection
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana

class AgniDeva(assetManager: AssetManager, rootNode: Node) : BossAndGuardNPCAbstract(assetManager, rootNode) {

    override val isDeva: Boolean = true

    /**
     * Second particle emitter; it is created in initializeNPCData and set back to null by
     * cleanEmitter.
     */
    var emitter2: ParticleEmitter? = null

    override val holderNode: Node = Node("AgniDevaHolder")

    override val npcAssetAddress: String =  "Models/Swarga Lok/AgniLok/LevelNpc/AgniDeva.j3o"

    final override val npcGameState = NPCGameState(
        MAX_HEALTH = 11000f,
        healthImpactOnHit = 80f,
        damageInflictedOnHit = 650f
    )

    /**
     * Built on first access; jME's BetterCharacterControl takes radius 0.85, height 3.4 and mass
     * 100 in that order.
     */
    final override val walkControl: BetterCharacterControl by lazy {  BetterCharacterControl(0.85f, 3.4f, 100f) }

    final override var attachmentBoneName: String = "weapon.R"

    /**
     * Reuses the material if the asset cache already holds it; otherwise the safe cast yields null
     * and the material is loaded from its file.
     */
    override var commonNPCAndWeaponMaterial: Material =
        assetManager.getFromCache(MaterialKey("Materials/Generated/Swarga Lok/Agni Lok/AgniDeva.j3m")) as Material? ?:
        assetManager.loadMaterial("Materials/Generated/Swarga Lok/Agni Lok/AgniDeva.j3m")

    /**
     * Starts empty, but every isAgni*ThrowInProgress check and setAgniThrowProgress use !! on the
     * entry for defaultNPCThrowableWeaponType, so that entry must exist before throwableShoot
     * runs.
     */
    final override val multiThrowControlMap: MutableMap<WeaponType, MultiThrowControl> = mutableMapOf()

    final override val defaultNPCWeaponType: WeaponType = WeaponType.AGNIDEVAWEAPON
    final override val defaultNPCWeaponAssetName: String = "Models/Swarga Lok/AgniLok/LevelNpc/AgniDevaWeapon.j3o"

    override val defaultNPCThrowableWeaponType: WeaponType =  WeaponType.AGNIDEVAWEAPON
    final override val leftRightShockwaveAnimLengthFactor: Float = 0.825f
    /**
     * Clip-length fractions at which the three throws fire; with a 3 s clip they fire at 0.3 s,
     * 1.08 s and 1.98 s.
     */
    final override val throwTimeFactor: Float = 0.10f
    val throwTimeFactor2: Float = 0.36f
    val throwTimeFactor3: Float = 0.66f
    /**
     * Created on first use and shared by all three throws, so a later throw restarts it.
     */
    override val npcVfxThrowSound: AudioNode by lazy {
        AudioNode(assetManager, agniShootSoundName, AudioData.DataType.Buffer)
    }

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {
        // Both emitters are assigned before the base initialization runs, so emitter already
        // exists at that point.
        emitter = ParticleEmitter(AgniDevaEmitterName, ParticleMesh.Type.Triangle, 1)
        emitter2 = ParticleEmitter(AgniDevaSecondEmitterName, ParticleMesh.Type.Triangle, 1)
        super.initializeNPCData(
            renderManager,
            bulletAppState,
            currWeaponNode,
            currWeaponType,
            currWeaponBone,
            materialMap
        )
        // emitter2 gets the same render manager, root node and VFX materials; it cannot be null
        // here because it was assigned above.
        configureEmitter(emitter2!!, renderManager, rootNode, materialMap)
    }

    override fun shoot(
        appMain:  LegendsOfRaavana?,
        weaponType: WeaponType,
        animComposer: AnimComposer,
        direction: Vector3f,
        tpf: Float,
        npcShootType: ShootType,
        shootVFXAnimName: String,
        LRShootAnimName: String,
        throwAttackAnimName: String,
        shockWaveSpecialAttackAnimName: String,
        shockwaveEmitter: ParticleEmitter?,
        standAnimName: String,
        initialThrowAlignment: Quaternion?,
        throwCallTimeFactor: Float
    ) {

        // throwableShoot clears this flag once the attack clip is 94% complete.
        if( !npcGameState.isShootingInProgress)
            npcGameState.isShootingInProgress = true

        // All three throw types run the same three-shot attack with agniThrowAttackAnimName; the
        // weaponType and throwAttackAnimName arguments are ignored, and parameters not passed take
        // their declared defaults.
        when (npcShootType) {
            ShootType.SimpleShoot, ShootType.VFXShoot, ShootType.NPCTHROW -> {
                throwableShoot(
                    appMain,
                    defaultNPCThrowableWeaponType,
                    animComposer,
                    direction,
                    tpf,
                    agniThrowAttackAnimName,
                    initialThrowAlignment = initialThrowAlignment
                )
            }

            ShootType.ShockwaveSpecialShoot -> {
                shockWaveOrSpecialShoot(
                    appMain,
                    defaultNPCWeaponType,
                    animComposer,
                    direction,
                    tpf,
                    shockWaveSpecialAttackAnimName,
                    standAnimName,
                    shockwaveEmitter
                )
            }

            else -> {
                // Any other shoot type clears the flag at once without attacking.
                npcGameState.isShootingInProgress = false
            }
        }
    }

    override fun throwableShoot(
        appMain: LegendsOfRaavana?,
        weaponType: WeaponType,
        animComposer: AnimComposer,
        direction: Vector3f,
        tpf: Float,
        throwAttackAnimName: String,
        standAnimName: String,
        isVFXNeeded: Boolean,
        initialThrowAlignment: Quaternion?,
        throwCallTimeFactor: Float,
    ) {
        // With no application there is nothing to collide against, so the frame is skipped.
        if (appMain == null)
            return

        // A new attack starts only when the throw clip is not already playing and none of the
        // three throws is still in flight. Speed 0 stops the clip from advancing on its own, the
        // NPC stops moving and turns toward the target, and its footsteps stop.
        if (animComposer.currentAction != animComposer.action(throwAttackAnimName) && !isAgniFirstThrowInProgress() && !isAgniSecondThrowInProgress() && !isAgniThirdThrowInProgress()) {
            animComposer.setCurrentAction(throwAttackAnimName)
            animComposer.currentAction.setSpeed(0.0)
            walkControl.walkDirection = Vector3f.ZERO.clone()
            walkControl.viewDirection = direction

            if(npcFootStepSound.status != AudioSource.Status.Stopped)
                npcFootStepSound.stop()
        }
        else {
            // The else-if chain fires at most one throw per frame, and each progress flag keeps a
            // throw from firing twice. If one large tpf crosses two thresholds, the second throw
            // fires on the next frame.
            if (!isAgniFirstThrowInProgress() && animComposer.getTime() >= (throwTimeFactor * animComposer.currentAction.length)) {
                // Rotates the aim by -PI/30 (-6°) around the Y axis; the third throw uses +6° and
                // the second goes straight, giving a fan. The last argument picks the slot in
                // multiThrowControlList.
                val directionWithOffset = Quaternion().fromAngleAxis(-FastMath.PI / 30.0f, Vector3f.UNIT_Y).mult(direction)
                getCollisionDataForNpcMultiShoot(weaponType, directionWithOffset, true, appMain, true, initialThrowAlignment, 0)
                npcThrowHasBeenCalled = true
                setAgniThrowProgress(0, true)
                // The first throw starts the sound only if it is not already playing, while the
                // second and third stop it and play it again from the start.
                npcVfxThrowSound.apply {
                    this.localTranslation = holderNode.localTranslation
                    this.localRotation = holderNode.localRotation
                    if(this.status != AudioSource.Status.Playing)
                        this.play()
                }
            }
            else if (!isAgniSecondThrowInProgress() && animComposer.getTime() >= (throwTimeFactor2 * animComposer.currentAction.length)) {
                getCollisionDataForNpcMultiShoot(weaponType, direction, true, appMain, true, initialThrowAlignment, 1)//throwcallednow
                npcThrowHasBeenCalled = true
                setAgniThrowProgress(1, true)
                npcVfxThrowSound.apply {
                    stop()
                    this.localTranslation = holderNode.localTranslation
                    this.localRotation = holderNode.localRotation
                    play()
                }
            }
            else if (!isAgniThirdThrowInProgress() && animComposer.getTime() >= (throwTimeFactor3 * animComposer.currentAction.length)) {
                val directionWithOffset = Quaternion().fromAngleAxis(FastMath.PI / 30.0f, Vector3f.UNIT_Y).mult(direction)
                getCollisionDataForNpcMultiShoot(weaponType, directionWithOffset, true, appMain, true, initialThrowAlignment, 2)
                npcThrowHasBeenCalled = true
                setAgniThrowProgress(2, true)
                npcVfxThrowSound.apply {
                    stop()
                    this.localTranslation = holderNode.localTranslation
                    this.localRotation = holderNode.localRotation
                    play()
                }
            }

            // At 94% of the clip, normal speed is restored, the NPC returns to its mount clip when
            // riding a horse or Airaavat and otherwise to standing, and the time is reset to 0 on
            // the newly set action.
            if (animComposer.getTime() >= (0.94f * animComposer.currentAction.length)) {
                animComposer.currentAction.setSpeed(1.0)
                if (npcGameState.isMounted && animComposer.animClipsNames.contains(mountAnimationName)) {
                    // Return to the mount animation when riding a horse or Airaavat
                    mountControl?.mountNPCAbstract?.mountType?.let { currMountType ->
                        if (currMountType == MountNPCAbstract.MountType.HORSE || currMountType == MountNPCAbstract.MountType.AIRAAVAT) {
                            animComposer.setCurrentAction(mountAnimationName)
                        }
                    }
                }
                else {
                    animComposer.setCurrentAction(standAnimName)
                }
                npcGameState.isShootingInProgress = false
                animComposer.setTime(0.0)
            }

            // Manual clock: at 60 fps each frame adds about 0.0167 s. Once the flag is cleared
            // above, the time stays at 0.
            if (npcGameState.isShootingInProgress)
                animComposer.setTime(animComposer.getTime() + tpf)
        }
    }

    /**
     * Releases the second emitter as well as the base one, so a later initializeNPCData builds a
     * fresh one.
     */
    override fun cleanEmitter() {
        super.cleanEmitter()

        emitter2?.apply {
            killAllParticles()
        }

        emitter2?.isEnabled = false
        emitter2 = null
    }

    /**
     * Throw slots 0 to 2 are read, so multiThrowControlList needs at least three entries.
     */
    fun isAgniFirstThrowInProgress() : Boolean {
        val multiThrowControl = multiThrowControlMap[defaultNPCThrowableWeaponType]!!
        return (multiThrowControl.multiThrowControlList[0].isThrowInProgress)
    }

    fun isAgniSecondThrowInProgress() : Boolean {
        val multiThrowControl = multiThrowControlMap[defaultNPCThrowableWeaponType]!!
        return (multiThrowControl.multiThrowControlList[1].isThrowInProgress)
    }

    fun isAgniThirdThrowInProgress() : Boolean {
        val multiThrowControl = multiThrowControlMap[defaultNPCThrowableWeaponType]!!
        return (multiThrowControl.multiThrowControlList[2].isThrowInProgress)
    }

    /**
     * Indices of 3 or more are ignored rather than written.
     */
    fun setAgniThrowProgress(throwIndex: Int, isProgress: Boolean) {
        if (throwIndex < 3) {
            val multiThrowControl = multiThrowControlMap[defaultNPCThrowableWeaponType]!!
            multiThrowControl.multiThrowControlList[throwIndex].isThrowInProgress = isProgress
        }
    }

    companion object {

        /**
         * Names given to the two particle emitters created in initializeNPCData.
         */
        val AgniDevaEmitterName: String = "AgniDevaEmitterName"
        val AgniDevaSecondEmitterName: String = "AgniDevaSecondEmitterName"

        /**
         * Clip name used for every throw-type attack, whatever animation name the caller passes.
         */
        const val agniThrowAttackAnimName: String = "AgniGunAttack"

        // Sound
        const val agniShootSoundName =  "Sounds/AgniShootSound.ogg"
    }
}
