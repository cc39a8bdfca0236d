/*
 * Defines the TigerDaanav enemy of the Penance levels as an NPCAbstract subclass. It only supplies
 * its model, weapon and material paths, capsule size and combat numbers, while loading, movement
 * and combat come from the base class. Its setup creates a one-particle emitter before handing
 * over to the base initialisation. It has no shoot override of its own.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC

import com.jme3.asset.AssetManager
import com.jme3.asset.MaterialKey
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.control.BetterCharacterControl
import com.jme3.effect.ParticleEmitter
import com.jme3.effect.ParticleMesh
import com.jme3.material.Material
import com.jme3.renderer.RenderManager
import com.jme3.scene.Node
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.NPC.NPCAbstract

class TigerDaanavNPC(
    assetManager: AssetManager,
    rootNode: Node
) : NPCAbstract(assetManager, rootNode){
    companion object{
        val tigerDaanavNPCEmitterName = "tigerDaanavNPCEmitter"
    }
    //NPC props
    override val holderNode: Node = Node("TigerDaanavNPCHolder")
    override val npcAssetAddress: String = "Models/The Penance/LevelNpc/TigerDaanav.j3o"
    /**
     * Capsule of radius 0.9, height 3.75 and mass 100, built lazily on first access.
     */
    override val walkControl: BetterCharacterControl by lazy { BetterCharacterControl(0.9f, 3.75f, 100f) }
    override var attachmentBoneName: String = "weapon.R"
        protected set
    /**
     * Reuses the material if the asset manager already caches it, otherwise loads it from the .j3m
     * path.
     */
    override var commonNPCAndWeaponMaterial: Material = assetManager.getFromCache(MaterialKey("Materials/Generated/The Penance/TigerDaanav.j3m")) as Material? ?: assetManager.loadMaterial("Materials/Generated/The Penance/TigerDaanav.j3m")
    /**
     * 400 health, 60 health impact and 150 damage per hit; VarahaRoopNPC differs only in having
     * 450 health.
     */
    override val npcGameState: NPCGameState = NPCGameState(MAX_HEALTH = 400f, healthImpactOnHit = 60f, damageInflictedOnHit = 150f)

    //NPC weapon prop
    override val defaultNPCWeaponType: WeaponType = WeaponType.TIGERDAANAVWEAPON
    override val defaultNPCWeaponAssetName: String = "Models/The Penance/LevelNpc/TigerDaanavWeapon.j3o"

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {
        // The emitter is assigned before the base setup, so the base call already sees this NPC's
        // own single-particle triangle emitter.
        emitter = ParticleEmitter(tigerDaanavNPCEmitterName, ParticleMesh.Type.Triangle, 1)
        super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap)
    }

    /**
     * Delegates unchanged, adding nothing to the base behaviour.
     */
    override fun initializeHelper(standAnimName: String) {
        super.initializeHelper(standAnimName)
    }
}
