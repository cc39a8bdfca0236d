/*
 * Defines a boss NPC by plugging its own model path, collision shape, weapon, material and
 * game-state numbers into BossAndGuardNPCAbstract, which keeps most of the behaviour. Its setup
 * creates a one-particle triangle emitter and only then runs the base initialization. The
 * shockwave override passes every argument through unchanged except the attack animation name. The
 * hit and death overrides simply forward to the base class.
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
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.MultiThrowControl
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract

class NivataKavachasBoss(assetManager: AssetManager, rootNode: Node) :
    BossAndGuardNPCAbstract(assetManager, rootNode) {
    companion object{
        /**
         * Name given to the emitter built in initializeNPCData; it sits in the companion, so every
         * instance uses the same value.
         */
        val nivatakavachasBossEmitterName = "NivatakavachasBossEmitter"
    }

    override val npcAssetAddress: String
        get() = "Models/NivatKavachas/LevelNpc/NivatkavachBoss.j3o"
    /**
     * The arguments are radius 0.95, height 3.9 and mass 100. Because it is lazy, the control is
     * only built the first time it is read, not while the object is constructed.
     */
    override val walkControl: BetterCharacterControl by lazy { BetterCharacterControl(0.95f, 3.9f, 100f) }
    override val holderNode: Node = Node("NivatkavachaBossHolder")

    /**
     * Weapon type paired with the danda model path on the next line.
     */
    override val defaultNPCWeaponType = WeaponType.NIVATKAVACHASBOSSDANDA

    override val defaultNPCWeaponAssetName: String = "Models/NivatKavachas/LevelNpc/NivatkavachBossDanda.j3o"
    /**
     * Bone the weapon node is attached to; the protected setter lets only subclasses change it.
     */
    override var attachmentBoneName: String = "weapon.R"
        protected set

    // Reuse the cached material if it has already been loaded
    override var commonNPCAndWeaponMaterial: Material = assetManager.getFromCache(MaterialKey("Materials/Generated/Nivatkavachas/NivatkavachasBoss.j3m")) as Material?:assetManager.loadMaterial("Materials/Generated/Nivatkavachas/NivatkavachasBoss.j3m")
    /**
     * Deals 300 damage on hit and starts with 3600 health.
     */
    override val npcGameState: NPCGameState = NPCGameState(isBossOrGuardType = LevelAppStateAbstract.BossAndGuardEnum.BOSS, healthImpactOnHit = 50f, damageInflictedOnHit = 300f, MAX_HEALTH = 3600f)

    /**
     * Left empty, so this boss has no multi-throw controls to look up for any weapon type.
     */
    override val multiThrowControlMap: Map<WeaponType, MultiThrowControl> = emptyMap()

    /**
     * A fixed 0.78 handed to the base class, which decides how it scales the left-right shockwave
     * animation.
     */
    override val leftRightShockwaveAnimLengthFactor: Float
        get() = 0.78f

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {
        // The emitter is assigned before super is called, so it already exists while the base
        // initialization runs.
        emitter = ParticleEmitter(
            nivatakavachasBossEmitterName,
            ParticleMesh.Type.Triangle,
            1
        )
        super.initializeNPCData(
            renderManager,
            bulletAppState,
            currWeaponNode,
            currWeaponType,
            currWeaponBone,
            materialMap
        )
    }

    /**
     * The shockwaveShootAnimName argument is ignored; the emitter, direction and stand animation
     * are passed on unchanged.
     */
    override fun shockWaveOrSpecialShoot(
        appMain: LegendsOfRaavana?,
        weaponType: WeaponType,
        animComposer: AnimComposer,
        direction: Vector3f,
        tpf: Float,
        shockwaveShootAnimName: String,
        standAnimName: String,
        shockwaveEmitter: ParticleEmitter?,
    ) {
        // The boss always plays its left-right attack animation for the shockwave
        super.shockWaveOrSpecialShoot(
            appMain,
            weaponType,
            animComposer,
            direction,
            tpf,
            "LeftRightAttack",
            standAnimName,
            shockwaveEmitter
        )
    }

    /**
     * Adds no behaviour of its own: all hit handling is done by the base class.
     */
    override fun updateOnBeingHitByVFXOrThrowOrShock(
        appMainRef: LegendsOfRaavana?,
        hitByNPCData: NPCAbstract?,
        onHitAnimString: String,
        tpf: Float
    ) {
        super.updateOnBeingHitByVFXOrThrowOrShock(appMainRef, hitByNPCData, onHitAnimString, tpf)
    }

    /**
     * Death handling is left entirely to the base class.
     */
    override fun onDead(appMain: LegendsOfRaavana?) {
        super.onDead(appMain)
    }
}
