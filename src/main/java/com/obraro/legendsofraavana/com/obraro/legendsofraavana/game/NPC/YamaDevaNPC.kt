/*
 * A boss NPC built on BossAndGuardNPCAbstract: it supplies the model, material, physics capsule,
 * combat stats and weapon types, and adds a second particle emitter and a looping lava background
 * sound. initializeNPCData assigns both emitters, runs the base setup, then configures the second
 * emitter and starts the sound. cleanNPCData stops that sound, and cleanEmitter clears the second
 * emitter after the base cleanup. shoot sends VFX and throw requests to a double throw driven by
 * two time factors, and sends shockwave requests to the base shockwave attack; any other type just
 * clears the shooting flag.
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.MultiThrowControl
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana

class YamaDevaNPC(assetManager : AssetManager, rootNode : Node) : BossAndGuardNPCAbstract(assetManager, rootNode) {
    companion object {
        /**
         * Asset path of the looped ambience that lavaBackGroundSound loads.
         */
        const val lavaBackGroundSoundName = "Sounds/LavaLooping.ogg"

        private val YamaDevaEmitterName = "YamaDevaEmitterName"
        val yamaDevaEmitterName
            get() = YamaDevaEmitterName

        private val YamaDevaSecondEmitterName = "YamaDevaSecondEmitterName"
        val yamaDevaSecondEmitterName
            get() = YamaDevaSecondEmitterName
    }

    override val holderNode = Node("YamaDevaNPCHolder")
    override val npcAssetAddress = "Models/Yama Lok/LevelNpc/YamaDeva.j3o"
    override val walkControl: BetterCharacterControl by lazy {
        // Capsule with radius 0.81, height 3.2 and mass 100.
        BetterCharacterControl(.81f, 3.2f, 100f)
    }

    override var attachmentBoneName: String = "weapon.R"

    /**
     * getFromCache returns null on a cache miss, so the cast to Material? yields null and the
     * elvis falls back to loading the material file.
     */
    override var commonNPCAndWeaponMaterial = assetManager.getFromCache(MaterialKey("Materials/Generated/Yama Lok/YamaDeva.j3m")) as Material?
        ?: assetManager.loadMaterial("Materials/Generated/Yama Lok/YamaDeva.j3m")

    override val multiThrowControlMap = mutableMapOf<WeaponType, MultiThrowControl>()

    override val npcGameState = NPCGameState(
        MAX_HEALTH = 10000.0F,
        healthImpactOnHit = 60.0F,
        damageInflictedOnHit = 650.0F
    )

    override val isDeva = true

    override val defaultNPCWeaponType = WeaponType.YAMADEVADANDA

    override val defaultNPCWeaponAssetName = "Models/Yama Lok/LevelNpc/YamaDevaDanda.j3o"

    override val defaultNPCThrowableWeaponType = WeaponType.YAMADEVADANDA

    override val leftRightShockwaveAnimLengthFactor = 0.68f

    /**
     * throwTimeFactor and throwTimeFactor2 are passed together to doubleThrowShoot in
     * throwableShoot.
     */
    override val throwTimeFactor = 0.23F
    val throwTimeFactor2 = 0.77F


    /**
     * Identity rotation; throwableShoot passes this instead of the alignment it receives.
     */
    override val initialNPCAbstractThrowAlignment = Quaternion()


    /**
     * Lazy, so the AudioNode is built on first use. If cleanNPCData runs before initializeNPCData,
     * that first use happens there. Buffer mode loads the whole clip into memory.
     */
    val lavaBackGroundSound: AudioNode by lazy {
        AudioNode(assetManager, lavaBackGroundSoundName, AudioData.DataType.Buffer)
    }

    /**
     * Null until initializeNPCData runs and again after cleanEmitter.
     */
    var emitter2: ParticleEmitter? = null
    override fun initializeNPCData(renderManager: RenderManager?, bulletAppState: BulletAppState, currWeaponNode: Node?, currWeaponType: WeaponType?, currWeaponBone: String?, materialMap: Map<VFXType, Material>) {
        // Both emitters are assigned before the base setup runs. The base call only receives the
        // inherited emitter, and emitter2 is configured separately on the next step.
        emitter = ParticleEmitter(yamaDevaEmitterName, ParticleMesh.Type.Triangle, 1)
        emitter2 = ParticleEmitter(yamaDevaSecondEmitterName, ParticleMesh.Type.Triangle, 1)

        super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap)
        // The !! cannot fail here, because emitter2 was assigned just above.
        configureEmitter(emitter2!!, renderManager, rootNode, materialMap)

        lavaBackGroundSound.run {
            // Non-positional, so the volume does not depend on where the listener is.
            isPositional = false
            isLooping = true
            volume = 2F

            // The status check keeps a repeated initialization from restarting a clip that is
            // already playing.
            if (status != AudioSource.Status.Playing) {
                play()
            }
        }
    }

    override fun shoot(appMain : LegendsOfRaavana?, weaponType: WeaponType, animComposer: AnimComposer, direction: Vector3f, tpf: Float, npcShootType: ShootType, shootVFXAnimName: String, LRShootAnimName: String, throwAttackAnimName: String, shockWaveSpecialAttackAnimName: String, shockwaveEmitter: ParticleEmitter?, standAnimName: String, initialThrowAlignment: Quaternion?, throwCallTimeFactor: Float) {
        // The flag is raised before dispatch. The else branch lowers it again for shoot types this
        // boss does not handle.
        if (!npcGameState.isShootingInProgress) {
            npcGameState.isShootingInProgress = true
        }

        when(npcShootType) {
            // VFXShoot and NPCTHROW take the same path. They use defaultNPCThrowableWeaponType
            // rather than the weaponType argument.
            ShootType.VFXShoot, ShootType.NPCTHROW -> throwableShoot(
                appMain,
                defaultNPCThrowableWeaponType,
                animComposer,
                direction,
                tpf,
                throwAttackAnimName,
                initialThrowAlignment = initialThrowAlignment
            )
            // The shockwave always uses defaultNPCWeaponType with the caller's animation names and
            // emitter.
            ShootType.ShockwaveSpecialShoot -> shockWaveOrSpecialShoot(
                appMain,
                defaultNPCWeaponType,
                animComposer,
                direction,
                tpf,
                shockWaveSpecialAttackAnimName,
                standAnimName,
                shockwaveEmitter,
            )
            else -> {npcGameState.isShootingInProgress = false}
        }
    }

    /**
     * Only appMain, animComposer, weaponType, direction, tpf and standAnimName come from the
     * caller. The animation name, VFX flag, alignment and the two time factors are fixed here,
     * together with 1.4F.
     */
    override fun throwableShoot(appMain : LegendsOfRaavana?, weaponType: WeaponType, animComposer: AnimComposer, direction: Vector3f, tpf: Float, throwAttackAnimName: String, standAnimName: String, isVFXNeeded: Boolean, initialThrowAlignment: Quaternion?, throwCallTimeFactor: Float) {
        doubleThrowShoot(appMain, animComposer, weaponType, direction, tpf, "ThrowAttack", standAnimName =  standAnimName, isVFXNeeded = true, initialThrowAlignment = initialNPCAbstractThrowAlignment, throwTimeFactor, throwTimeFactor2, 1.4F)

    }

    override fun cleanNPCData(bulletAppState: BulletAppState) {
        // The base cleanup runs first, then the looping sound is stopped.
        super.cleanNPCData(bulletAppState)
        lavaBackGroundSound.stop()
    }

    override fun cleanEmitter() {
        super.cleanEmitter()

        // With the ?. calls, a second cleanEmitter call does nothing once emitter2 is null.
        emitter2?.killAllParticles()
        emitter2?.isEnabled = false
        emitter2 = null
    }
}
