/*
 * Defines a melee Kubera Lanka army NPC by supplying the values NPCAbstract asks for: model path,
 * physics capsule, weapon bone, materials, health numbers and a default mace. Setup runs through
 * initializeNPCData, which creates the particle emitter and then hands off to the base class.
 * initializeHelper then applies the body and weapon materials to the loaded model and starts the
 * "Stand" action.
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

class KuberaArmyNPC(assetManager: AssetManager, rootNode: Node) :
    NPCAbstract(assetManager, rootNode) {
    override val holderNode: Node = Node("KuberaArmyNPCHolder")

    override val npcAssetAddress: String = "Models/Kubera Lanka/LevelNpc/KuberaArmyMaceMan.j3o"

    /**
     * Built on first access rather than at construction; in the jME BetterCharacterControl
     * constructor these are radius 0.72, height 2.9 and mass 100.
     */
    override val walkControl: BetterCharacterControl by lazy {
        BetterCharacterControl(0.72f, 2.9f, 100f)
    }
    override var attachmentBoneName = "weapon.R"

    // Reuse the cached material when it has already been loaded
    override var commonNPCAndWeaponMaterial: Material = assetManager.getFromCache(MaterialKey("Materials/Generated/Kubera Lanka/KuberaArmy.j3m"))
        ?: assetManager.loadMaterial("Materials/Generated/Kubera Lanka/KuberaArmy.j3m")

    /**
     * Uses the same cache-then-load steps as the body material; this material goes to the weapon
     * and is also passed to setNPCMaterial as an extra material.
     */
    val additionalMaterial: Material = assetManager.getFromCache(MaterialKey("Materials/Generated/Kubera Lanka/KuberaArmyWeapon.j3m"))
        ?: assetManager.loadMaterial("Materials/Generated/Kubera Lanka/KuberaArmyWeapon.j3m")


    companion object{
        // KuberaNPC builds its emitter under this same name.
        val kuberaArmyNPCEmitterName = "kuberaArmyNPCEmitter"
    }
    public override val npcGameState: NPCGameState =
        NPCGameState(
            MAX_HEALTH = 350f,
            healthImpactOnHit = 60f,
            damageInflictedOnHit = 180f
        )

    /**
     * The mace is both the default held weapon and the default throwable.
     */
    override val defaultNPCWeaponType: WeaponType = WeaponType.KUBERAMACE
    override val defaultNPCWeaponAssetName = "Models/Kubera Lanka/LevelNpc/KuberaArmyMaceWeapon.j3o"
    override val defaultNPCThrowableWeaponType: WeaponType = WeaponType.KUBERAMACE

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>,
    ) {
        // A one-particle triangle emitter, assigned before the super call so it already exists
        // while the base initialization runs.
        emitter = ParticleEmitter(
            kuberaArmyNPCEmitterName,
            ParticleMesh.Type.Triangle,
            1
        )
        super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap)
    }

    override fun initializeHelper(standAnimName: String) {
        // The weapon material is set directly; setNPCMaterial does not set it.
        // This does nothing when there is no current weapon.
        currentWeaponDataAndEffect?.weaponMaterial = additionalMaterial
        // Assumes the loaded model is already the first child of holderNode; an empty holder or a
        // first child that is not a Node makes this cast throw.
        val npcModel = holderNode.getChild(0) as Node
        setNPCMaterial(commonNPCAndWeaponMaterial,
                npcModel, needScaling = false, additionalMaterials = arrayOf(additionalMaterial))
        npcModel.move(0f, 0f, 0f)
        animControl.setCurrentAction("Stand")
    }
}
