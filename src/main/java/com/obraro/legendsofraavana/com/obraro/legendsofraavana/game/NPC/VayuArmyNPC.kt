/*
 * Configures a Vayu army NPC on the shared NPCAbstract base. Asset paths, physics body, material,
 * starting game-state values and weapon types are supplied as overridden properties, and only two
 * behaviours are overridden. initializeNPCData installs a one-particle emitter before the base
 * setup runs. shoot supports a single throw attack, sending it to throwableShoot with this class's
 * own animation name, alignment and timing, and clears the shooting flag for every other shoot
 * type.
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

class VayuArmyNPC(assetManager: AssetManager,
rootNode: Node) : NPCAbstract(assetManager, rootNode) {
    override val holderNode: Node = Node("VayuArmyHolder")

    override val npcAssetAddress = "Models/Swarga Lok/VayuLok/LevelNpc/VayuArmy.j3o"

    /**
     * Built on first access rather than at construction; the jME arguments are capsule radius 0.8,
     * height 3.2 and mass 100.
     */
    override val walkControl by lazy {
        BetterCharacterControl(
            0.8F,
            3.2F,
            100F
        )
    }

    /**
     * The setter is protected, so only this class or its subclasses can move weapon attachment to
     * another bone.
     */
    override var attachmentBoneName = "weapon.R"
        protected set

    // Reuse the cached material when available, otherwise load it.
    override var commonNPCAndWeaponMaterial: Material =
        assetManager.getFromCache(MaterialKey("Materials/Generated/Swarga Lok/Vayu Lok/VayuArmy.j3m")) ?: assetManager.loadMaterial(
            "Materials/Generated/Swarga Lok/Vayu Lok/VayuArmy.j3m"
        )

    override val npcGameState = NPCGameState(
        750F,
        0F,
        80F,
        500F
    )

    override val defaultNPCWeaponType = WeaponType.VAYUARMYWEAPON

    override val defaultNPCWeaponAssetName = "Models/Swarga Lok/VayuLok/LevelNpc/VayuArmyDanda.j3o"

    override val defaultNPCThrowableWeaponType = WeaponType.VAYUARMYWEAPON

    /**
     * A 90-degree rotation (HALF_PI radians) about the X axis, passed to throwableShoot as the
     * starting orientation of the thrown weapon.
     */
    override val initialNPCAbstractThrowAlignment = Quaternion().fromAngleAxis(FastMath.HALF_PI,
        Vector3f.UNIT_X)

    override val throwTimeFactor = 0.5F


    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {
        // The emitter is assigned before the base call so it is already in place when
        // super.initializeNPCData runs; the last argument caps it at one particle.
        emitter = ParticleEmitter(VayuArmyEmitterName, ParticleMesh.Type.Triangle, 1)
        super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap)
    }

    /**
     * Only appMain, weaponType, animComposer, direction, tpf, npcShootType and standAnimName are
     * used; the throw animation, alignment and time factor come from this class, so caller values
     * for those are ignored.
     */
    override fun shoot(appMain: LegendsOfRaavana?,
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
                       throwCallTimeFactor: Float) {

        if(!npcGameState.isShootingInProgress ) { npcGameState.isShootingInProgress = true }

        // Any shoot type other than NPCTHROW resets the flag set just above, so it is not left
        // true when no attack starts.
        when(npcShootType) {
            ShootType.NPCTHROW -> {
                val throwTimeFactor = this.throwTimeFactor
                throwableShoot(appMain, weaponType, animComposer, direction, tpf, "ThrowAttack", standAnimName, false, initialNPCAbstractThrowAlignment, throwTimeFactor)}
            else -> npcGameState.isShootingInProgress = false
        }
    }

    companion object {
        val VayuArmyEmitterName = "VayuArmyEmitterName"
    }
}
