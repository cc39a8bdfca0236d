/*
 * Defines the VarahaRoop enemy of the Penance levels as an NPCAbstract subclass built like
 * TigerDaanavNPC. It supplies only its model, weapon and material paths, capsule size and combat
 * numbers, and the base class handles loading, movement and combat. Setup creates a one-particle
 * emitter first and then runs the base initialisation. Shooting is left entirely to the base
 * class.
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

class VarahaRoopNPC(
    assetManager: AssetManager,
    rootNode: Node
) : NPCAbstract(assetManager, rootNode){
    companion object{
        val varahaRoopNPCEmitterName = "varahaRoopNPCEmitter"
    }
    //NPC props
    override val holderNode: Node = Node("VarahaRoopNPCHolder")
    override val npcAssetAddress: String = "Models/The Penance/LevelNpc/VarahaRoop.j3o"
    /**
     * Capsule of radius 0.9, height 3.7 and mass 100, slightly shorter than TigerDaanav's 3.75,
     * created only on first access.
     */
    override val walkControl: BetterCharacterControl by lazy { BetterCharacterControl(0.9f, 3.7f, 100f) }
    override var attachmentBoneName: String = "weapon.R"
        protected set
    /**
     * Uses the cached material when present and loads the .j3m on a miss; the NPC and its weapon
     * share this material.
     */
    override var commonNPCAndWeaponMaterial: Material = assetManager.getFromCache(MaterialKey("Materials/Generated/The Penance/VarahaRoop.j3m")) as Material? ?: assetManager.loadMaterial("Materials/Generated/The Penance/VarahaRoop.j3m")
    /**
     * 450 health, 50 more than TigerDaanavNPC, with the same 60 health impact and 150 damage per
     * hit.
     */
    override val npcGameState: NPCGameState = NPCGameState(MAX_HEALTH = 450f, healthImpactOnHit = 60f, damageInflictedOnHit = 150f)

    //NPC weapon prop
    override val defaultNPCWeaponType: WeaponType = WeaponType.VARAHAWEAPON
    override val defaultNPCWeaponAssetName: String = "Models/The Penance/LevelNpc/VarahaRoopWeapon.j3o"

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {
        // Created before the base setup runs, so the base initialisation works with this NPC's own
        // emitter rather than an earlier value.
        emitter = ParticleEmitter(varahaRoopNPCEmitterName, ParticleMesh.Type.Triangle, 1)
        super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap)
    }

    /**
     * Only forwards to the base implementation, so standAnimName is handled exactly as in
     * NPCAbstract.
     */
    override fun initializeHelper(standAnimName: String) {
        super.initializeHelper(standAnimName)
    }

}
