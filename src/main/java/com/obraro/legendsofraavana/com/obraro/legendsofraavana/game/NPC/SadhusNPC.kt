/*
 * Defines a throw-only NPC built directly on NPCAbstract, supplying its model, collision shape,
 * material and stats, with NONE for both default weapon types. Its setup creates a one-particle
 * emitter, runs the base initialization, and then reconfigures that emitter with smoke particle
 * data when VFXType has an entry for it. Shooting sends only NPCTHROW to throwableShoot, using a
 * fixed "ThrowAttack" animation, and always asks for VFX.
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
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract

class SadhusNPC(assetManager: AssetManager, rootNode: Node) :  NPCAbstract(assetManager, rootNode) {
    companion object{
        /**
         * Name given to the emitter built in initializeNPCData; every instance shares this one
         * value.
         */
        val sadhusNPCEmitterName = "sadhusNPCEmitter"
    }

    override val npcAssetAddress: String
        get() = "Models/The Penance/LevelNpc/Sadhus.j3o"
    /**
     * The arguments are radius 0.65, height 2.7 and mass 80. The control is created lazily, on
     * first access.
     */
    override val walkControl: BetterCharacterControl by lazy { BetterCharacterControl(0.65f, 2.7f, 80f) }
    override val holderNode: Node = Node("SadhusHolderNode")

    /**
     * Both weapon types are NONE, so this NPC has no default melee or throwable weapon.
     */
    override val defaultNPCWeaponType = WeaponType.NONE
    override val defaultNPCThrowableWeaponType: WeaponType = WeaponType.NONE
    override var attachmentBoneName: String = "weapon.R"
        protected set

    // Reuse the cached material if it has already been loaded
    override var commonNPCAndWeaponMaterial: Material = assetManager.getFromCache(MaterialKey("Materials/Generated/The Penance/Sadhus.j3m")) as Material?:assetManager.loadMaterial("Materials/Generated/The Penance/Sadhus.j3m")
    /**
     * Health 250; deals 280 damage on hit.
     */
    override val npcGameState: NPCGameState = NPCGameState(healthImpactOnHit = 150f, damageInflictedOnHit = 280f, MAX_HEALTH = 250f)

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {
        // Created before super, so the emitter exists during the base initialization.
        emitter = ParticleEmitter(sadhusNPCEmitterName, ParticleMesh.Type.Triangle, 1)
        super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap)
        // Runs after the base setup, so the smoke settings are applied last. If the map has no
        // SMOKE entry, the let block is skipped and the emitter stays as it was built.
        VFXType.mapOfVFXTypeToParticleData.get(VFXType.SMOKE)?.let {
            reconfigureEmitter(
                emitter,
                it,
                materialMap
            )
        }

    }
    /**
     * Only the throw path is used here, so the VFX, left-right and shockwave animation names and
     * the shockwave emitter are ignored.
     */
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
        // Sadhus only support throwing; any other shoot type ends the shot at once
        when(npcShootType){
            // The throwAttackAnimName argument is replaced by "ThrowAttack", and isVFXNeeded is
            // always true.
            ShootType.NPCTHROW ->{
                throwableShoot(
                    appMain = appMain,
                    weaponType = weaponType,
                    animComposer = animComposer,
                    direction = direction,
                    tpf = tpf,
                    throwAttackAnimName = "ThrowAttack",
                    standAnimName = standAnimName,
                    isVFXNeeded = true,
                    initialThrowAlignment = initialThrowAlignment,
                    throwCallTimeFactor = throwCallTimeFactor,
                )
            }
            else ->{
                // Clearing the flag keeps the NPC from being left marked as shooting when it
                // cannot fire the requested type.
                npcGameState.isShootingInProgress = false
            }
        }
    }

    /**
     * Returns true whatever value is passed, so the throw path always uses VFX for this NPC.
     */
    override fun throwableShootIsVFXNeededHelper(isVFXNeeded: Boolean): Boolean = true
}
