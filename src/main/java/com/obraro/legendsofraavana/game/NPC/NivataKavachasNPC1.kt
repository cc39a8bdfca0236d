/*
 * Sets up the NIVATKAVACHASMACE-wielding enemy on NPCAbstract, supplying model and weapon asset
 * paths, a physics capsule and the Vav material, loaded cache-first. The only setup step of its
 * own is creating a one-particle emitter before handing over to the base initializeNPCData. Hit
 * handling goes straight to the base class.
 */
package com.obraro.legendsofraavana.game.NPC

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
import com.obraro.legendsofraavana.game.LegendsOfRaavana

class NivataKavachasNPC1(
    assetManager: AssetManager,
    rootNode: Node
) : NPCAbstract(assetManager, rootNode){

    override val npcAssetAddress = "Models/NivatKavachas/LevelNpc/NivatKavachas.j3o"

    override val holderNode = Node("NivatkavachaNPC1Holder")

    override val defaultNPCWeaponType = WeaponType.NIVATKAVACHASMACE

    override val defaultNPCWeaponAssetName = "Models/NivatKavachas/LevelNpc/NivatKavachasGada.j3o"

    override var attachmentBoneName = "weapon.R"
        protected set

    /**
     * Looked up in the asset cache first; the nullable cast sends a cache miss to loadMaterial.
     */
    override var commonNPCAndWeaponMaterial = assetManager.getFromCache(
        MaterialKey("Materials/Generated/Nivatkavachas/Vav.j3m")) as Material? ?:
        assetManager.loadMaterial("Materials/Generated/Nivatkavachas/Vav.j3m")

    /**
     * Capsule of radius 0.9, height 3.8 and mass 130, created lazily; it is wider and taller than
     * the creeper's 0.7 by 2.8 capsule.
     */
    override val walkControl : BetterCharacterControl by lazy {
        BetterCharacterControl(
            0.9f, 3.8f, 130f
        )
    }

    /**
     * Same health as the creeper.
     */
    override val npcGameState : NPCGameState = NPCGameState(
        MAX_HEALTH = 350f,
    )

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {
        // Assigned before super runs so the base setup already sees a non-null emitter. It uses a
        // triangle particle mesh with room for a single particle.
        emitter = ParticleEmitter(nivatakavachasNPC1EmitterName, ParticleMesh.Type.Triangle, 1)
        super.initializeNPCData(
            renderManager,
            bulletAppState,
            currWeaponNode,
            currWeaponType,
            currWeaponBone,
            materialMap
        )
    }

    override fun updateOnBeingHitByVFXOrThrowOrShock(
        appMainRef: LegendsOfRaavana?,
        hitByNPCData: NPCAbstract?,
        onHitAnimString: String,
        tpf: Float
    ) {
        // Delegates unchanged; this class adds no hit behaviour of its own.
        super.updateOnBeingHitByVFXOrThrowOrShock(
            appMainRef,
            hitByNPCData,
            onHitAnimString,
            tpf
        )
    }

    companion object{
        val nivatakavachasNPC1EmitterName = "NivatakavachasNPC1Emitter"
    }

}
