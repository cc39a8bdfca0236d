/*
 * Defines an enemy of the Swarga entry island on top of NPCAbstract. It supplies its model, weapon
 * and material paths, capsule size, combat numbers and throw timing, and the base class does the
 * loading and behaviour. Setup runs the base initialisation first and then builds a one-particle
 * emitter that the app configures as a flat-warp shockwave. Each shoot call marks shooting as in
 * progress. It then either throws the weapon or, for boss and guard instances only, plays the
 * shockwave attack through that emitter. Any other case clears the flag again.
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
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces.ShockwaveMethodInterface
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract

/**
 * app is kept as a property, unlike assetManager and rootNode, because initializeNPCData still
 * needs it after construction to configure the shockwave particle.
 */
class SwargaEntryNPC(val app: LegendsOfRaavana,
                                             assetManager: AssetManager,
                                             rootNode: Node
                                            ) : NPCAbstract(assetManager, rootNode),
                                                ShockwaveMethodInterface {
    companion object{
        val SwargaEntryArmyNPCEmitterName = "SwargaEntryArmyNPCEmitterName"
    }
    //NPC properties
    override val holderNode: Node = Node("SwargaEntryArmyHolder")
    override val npcAssetAddress: String = "Models/Swarga Lok/EntryIsland/LevelNpc/SwargaEntryArmy.j3o"
    /**
     * BetterCharacterControl takes radius, height and mass, so this is a 0.8 by 3.1 capsule of
     * mass 100. Being lazy, it is built on first access rather than at construction.
     */
    override val walkControl: BetterCharacterControl by lazy { BetterCharacterControl(0.8f, 3.1f, 100f) }
    override var attachmentBoneName: String = "weapon.R"
        protected set
    /**
     * Takes the material from the asset cache when it is there and loads the .j3m only on a miss;
     * the same material serves both the NPC and its weapon.
     */
    override var commonNPCAndWeaponMaterial: Material = assetManager.getFromCache(MaterialKey("Materials/Generated/Swarga Lok/EntryIsland/SwargaEntryArmy.j3m")) as Material? ?: assetManager.loadMaterial("Materials/Generated/Swarga Lok/EntryIsland/SwargaEntryArmy.j3m")
    /**
     * Far tougher than the Penance NPCs in these files: 2400 health against 400 or 450, and 500
     * damage per hit against 150.
     */
    override val npcGameState: NPCGameState = NPCGameState(MAX_HEALTH = 2400f, healthImpactOnHit = 80f, damageInflictedOnHit = 500f)

    //NPC weapon prop
    override val defaultNPCWeaponType: WeaponType = WeaponType.SWARGAENTRYARMYWEAPON
    override val defaultNPCWeaponAssetName: String = "Models/Swarga Lok/EntryIsland/LevelNpc/SwargaEntryArmyDanda.j3o"
    override val defaultNPCThrowableWeaponType: WeaponType
        get() = WeaponType.SWARGAENTRYARMYWEAPON
    /**
     * Rotation of pi/2 radians, a quarter turn, about the Y axis; the 1.0f factor leaves the angle
     * unchanged.
     */
    override val initialNPCAbstractThrowAlignment: Quaternion = Quaternion().fromAngleAxis(1.5707963f * 1.0f, Vector3f.UNIT_Y)
    override val throwTimeFactor: Float = 0.6f
    override val vfxAnimTimeFactor: Float = 0.625f

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {
        // The base setup runs before the emitter is created, so anything it does with emitter sees
        // the earlier value. The new one-particle triangle emitter is then configured by the app
        // for the flat-warp shockwave.
        super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap)
        emitter = ParticleEmitter(SwargaEntryArmyNPCEmitterName, ParticleMesh.Type.Triangle, 1)
        app.configureShockwaveParticle(VFXType.FlatWarpShockwave, emitter)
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
        // Only the throw branch and the boss or guard shockwave branch leave this flag set; every
        // other path below resets it.
        if(!npcGameState.isShootingInProgress) npcGameState.isShootingInProgress = true
        when (npcShootType) {
            ShootType.NPCTHROW -> {
                throwableShoot(appMain, weaponType, animComposer, direction, tpf, throwAttackAnimName, standAnimName, false, initialThrowAlignment)
            }

            ShootType.ShockwaveSpecialShoot -> {
                // Ordinary instances (BossAndGuardEnum.NONE) never fire a shockwave; the request
                // only clears the flag. Boss and guard instances use the fixed "ShockwaveAttack"
                // clip and this NPC's own emitter rather than the passed animation name and
                // shockwaveEmitter.
                if(npcGameState.isBossOrGuardType == LevelAppStateAbstract.BossAndGuardEnum.NONE) npcGameState.isShootingInProgress = false
                else shockWaveShoot(appMain, this, weaponType, animComposer, direction, tpf, "ShockwaveAttack", standAnimName, emitter, vfxAnimTimeFactor)
            }

            else -> {
                // Any other shoot type starts nothing, so the flag is cleared and the NPC is not
                // left marked as shooting.
                npcGameState.isShootingInProgress = false
            }
        }
    }

    /**
     * Ignores its argument and always answers false, so no VFX is requested for this NPC's throws.
     */
    override fun throwableShootIsVFXNeededHelper(isVFXNeeded: Boolean): Boolean {
        return false
    }
}
