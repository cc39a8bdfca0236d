/*
 * Configures the Vayu Deva boss on top of BossAndGuardNPCAbstract, supplying asset paths, a
 * heavier physics body, material, game-state values, weapon types and per-attack timing factors as
 * overridden properties. initializeNPCData installs a one-particle emitter before the base setup
 * runs. shoot sets the shooting flag and then maps each supported shoot type to a base attack: a
 * plain throw, a throw with VFX, or a left-right shockwave swing. Each attack has its own
 * animation and time factor, and unsupported types clear the flag again.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC

import com.jme3.anim.AnimComposer
import com.jme3.asset.AssetManager
import com.jme3.asset.MaterialKey
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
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

class VayuDeva(assetManager: AssetManager,
rootNode: Node) : BossAndGuardNPCAbstract(assetManager, rootNode) {
    override val holderNode: Node = Node("VayuDevaHolder")

    override val npcAssetAddress = "Models/Swarga Lok/VayuLok/LevelNpc/VayuDeva.j3o"

    /**
     * Created on first access; radius 0.8, height 3.4 and mass 140, taller and heavier than the
     * army NPC's body.
     */
    override val walkControl by lazy {
        BetterCharacterControl(
            0.8F,
            3.4F,
            140F
        )
    }

    override var attachmentBoneName = "weapon.R"
        protected set

    // Reuse the cached material when available, otherwise load it.
    override var commonNPCAndWeaponMaterial: Material =
        assetManager.getFromCache(MaterialKey("Materials/Generated/Swarga Lok/Vayu Lok/VayuDeva.j3m")) ?: assetManager.loadMaterial(
            "Materials/Generated/Swarga Lok/Vayu Lok/VayuDeva.j3m"
        )

    override val npcGameState = NPCGameState(
        11000F,
        0F,
        80F,
        800F
    )

    override val isDeva = true

    override val defaultNPCWeaponType = WeaponType.VAYUDEVAWEAPON

    override val defaultNPCWeaponAssetName = "Models/Swarga Lok/VayuLok/LevelNpc/VayuDevaDanda.j3o"

    override val defaultNPCThrowableWeaponType = WeaponType.VAYUDEVABLADE

    override val vfxAnimTimeFactor = 0.5f

    override val leftRightShockwaveAnimLengthFactor = 0.8f

    override val throwTimeFactor = 0.58f

    /**
     * Angles are in radians: about -70 degrees around Z multiplied by about 5 degrees around X.
     * fromAngleAxis sets qt and returns it, and mult returns a new quaternion, which is the value
     * kept.
     */
    override val initialNPCAbstractThrowAlignment = run {
        val qt = Quaternion()
        qt.fromAngleAxis(-1.2217305f, Vector3f.UNIT_Z).mult(
            Quaternion().fromAngleAxis(0.08726646f,Vector3f.UNIT_X))
    }

    /**
     * Loaded on first access as a buffered clip, so the whole sound is held in memory rather than
     * streamed.
     */
    override val npcVfxThrowSound by lazy {
        AudioNode(assetManager, "Sounds/RaavanShockwave.ogg", AudioData.DataType.Buffer)
    }

    /**
     * Empty map: no weapon type has a multi-throw control for this NPC.
     */
    override val multiThrowControlMap: Map<WeaponType, MultiThrowControl> = mapOf(
    )

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {
        // Assigned before the base call so the emitter already exists when super.initializeNPCData
        // runs; it holds at most one particle.
        emitter = ParticleEmitter(VayuDevaEmitterName, ParticleMesh.Type.Triangle, 1)
        super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap)
    }

    override fun shoot(
        appMain: LegendsOfRaavana?,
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

        if(!npcGameState.isShootingInProgress ) { npcGameState.isShootingInProgress = true }

        // Both throw branches launch defaultNPCThrowableWeaponType whatever weaponType is passed,
        // and both use the caller's alignment. The plain throw plays the caller's animation with
        // throwTimeFactor 0.58. The VFX throw plays "ShockwaveAttack" with vfxAnimTimeFactor 0.5.
        when(npcShootType) {
            ShootType.NPCTHROW -> throwableShoot(appMain, defaultNPCThrowableWeaponType, animComposer, direction, tpf, throwAttackAnimName, isVFXNeeded = false, initialThrowAlignment = initialThrowAlignment, throwCallTimeFactor = throwTimeFactor)

            ShootType.VFXShoot -> throwableShoot(appMain, defaultNPCThrowableWeaponType, animComposer, direction, tpf, "ShockwaveAttack", isVFXNeeded = true, initialThrowAlignment = initialThrowAlignment, throwCallTimeFactor = vfxAnimTimeFactor)

            // The shockwave swings the default melee weapon type, not the thrown blade, using the
            // "LeftRightAttack" animation and the caller's emitter.
            ShootType.ShockwaveSpecialShoot -> shockWaveOrSpecialShoot(appMain, defaultNPCWeaponType, animComposer, direction, tpf, "LeftRightAttack", standAnimName, shockwaveEmitter)

            else -> npcGameState.isShootingInProgress = false
        }
    }

    /**
     * Returns the flag unchanged, so the isVFXNeeded value that shoot passes is exactly what this
     * helper reports.
     */
    override fun throwableShootIsVFXNeededHelper(isVFXNeeded: Boolean): Boolean = isVFXNeeded

    companion object {
        val VayuDevaEmitterName = "VayuDevaEmitterName"
    }
}
