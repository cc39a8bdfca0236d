/*
 * Defines a regular Varuna army enemy by giving the shared NPC base its model, weapon and material
 * paths, a capsule body, health and damage values, and timing factors. initializeNPCData builds
 * the one-particle emitter and then hands off to the base setup. shoot routes each request by
 * ShootType into throwableShoot, picking the animation, the VFX flag and the time factor. The
 * isShootingInProgress flag in npcGameState is raised when shoot starts and is lowered again only
 * for shoot types this class does not handle.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC

import com.jme3.anim.AnimComposer
import com.jme3.asset.AssetManager
import com.jme3.asset.MaterialKey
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
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract

class VarunaArmyNPC(assetManager: AssetManager, rootNode: Node) : NPCAbstract(assetManager,rootNode) {
    companion object{
        /**
         * The emitter name is used when initializeNPCData creates the particle emitter; the second
         * constant names the animation played for a VFXShoot.
         */
        val varunaArmyEmitterName = "VarunaArmyEmitterName"
        val varunaVFXAttackAnimName = "DandaShootAttack"
    }
    override val holderNode: Node = Node("VarunaArmyHolder")

    override val npcAssetAddress: String = "Models/Swarga Lok/VarunaLok/LevelNpc/VarunaArmy.j3o"

    /**
     * Lazy, so the capsule is built on first access, with radius 1.05, height 2.35 and mass 500.
     */
    override val walkControl: BetterCharacterControl by lazy {
        BetterCharacterControl(1.05f, 2.35f, 500.0f)
    }

    override var attachmentBoneName: String = "weapon.R"
        protected set

    /**
     * Reuses the material if the asset cache already holds it; getFromCache gives null on a miss,
     * and only then is the file loaded from disk.
     */
    override var commonNPCAndWeaponMaterial: Material =
        assetManager.getFromCache(MaterialKey("Materials/Generated/Swarga Lok/Varuna Lok/VarunaArmy.j3m")) as Material?
            ?: assetManager.loadMaterial("Materials/Generated/Swarga Lok/Varuna Lok/VarunaArmy.j3m")

    override val npcGameState: NPCGameState = NPCGameState(
        MAX_HEALTH = 800f,
        healthImpactOnHit = 50f,
        damageInflictedOnHit = 350f,
    )

    override val defaultNPCWeaponType: WeaponType = WeaponType.VARUNAARMYWEAPON

    override val defaultNPCWeaponAssetName: String = "Models/Swarga Lok/VarunaLok/LevelNpc/VarunaArmyWeapon.j3o"

    override val defaultNPCThrowableWeaponType: WeaponType = WeaponType.VARUNADEVAWEAPON


    /**
     * A 90-degree turn about the X axis, used for both throw kinds in place of the caller's
     * initialThrowAlignment.
     */
    override val initialNPCAbstractThrowAlignment: Quaternion = Quaternion().fromAngleAxis(FastMath.PI / 2, Vector3f.UNIT_X)

    /**
     * Time factor for NPCTHROW; vfxAnimTimeFactor below does the same job for VFXShoot.
     */
    override val throwTimeFactor: Float = 0.39f
    override val vfxAnimTimeFactor = 0.48f


    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ){
        // Assigned before super runs, so the emitter already exists during the base
        // initialization; the count of 1 allows a single particle.
        emitter = ParticleEmitter(varunaArmyEmitterName, ParticleMesh.Type.Triangle, 1)
        super.initializeNPCData(
            renderManager,
            bulletAppState,
            currWeaponNode,
            currWeaponType,
            currWeaponBone,
            materialMap
        )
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
        // The else branch clears this flag again, so unsupported shoot types do not leave the NPC
        // marked as shooting.
        if (!npcGameState.isShootingInProgress) {
            npcGameState.isShootingInProgress = true
        }
        when (npcShootType) {

            ShootType.NPCTHROW -> {
                // weaponType is passed on unchanged, but the alignment and time factor come from
                // this class, not from the parameters.
                throwableShoot(
                    appMain,
                    weaponType,
                    animComposer,
                    direction,
                    tpf,
                    "ThrowAttack",
                    standAnimName,
                    isVFXNeeded = false,
                    initialNPCAbstractThrowAlignment,
                    throwTimeFactor
                )
            }

            ShootType.VFXShoot -> {
                throwableShoot(appMain,
                    weaponType,
                    animComposer,
                    direction,
                    tpf,
                    varunaVFXAttackAnimName,
                    standAnimName,
                    true,
                    initialNPCAbstractThrowAlignment,
                    vfxAnimTimeFactor
                )
            }

            else -> {
                npcGameState.isShootingInProgress = false
            }
        }
    }

    /**
     * Returns the caller's choice unchanged, so NPCTHROW runs without VFX and VFXShoot runs with
     * it.
     */
    override fun throwableShootIsVFXNeededHelper(isVFXNeeded: Boolean) = isVFXNeeded



}
