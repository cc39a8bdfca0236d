/*
 * Defines a mace-wielding NPC by filling in the asset paths, physics capsule, weapon-bone name,
 * weapon type, throw alignment, throw timing and stats that NPCAbstract asks for. Both materials
 * are taken from the asset cache when present and loaded otherwise, once per instance at
 * construction. initializeNPCData creates this NPC's one-particle emitter and then hands
 * everything to the base initialization. initializeHelper then gives the weapon its own material,
 * applies both materials to the loaded model and starts the Stand action.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC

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
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.NPC.NPCAbstract

class KishkindhaMaceVaanarNPC (
    assetManager : AssetManager,
    rootNode : Node
) : NPCAbstract (assetManager, rootNode) {

    companion object{
        /**
         * Name given to the emitter built in initializeNPCData.
         */
        val kishkindhaVaanarNPCEmitterName : String = "kishkindhaMaceVaanarNPCEmitter"
    }

    override val holderNode: Node = Node("KishkindhaMaceVaanarNPCHolder")
    override val npcAssetAddress: String
        get() = "Models/Kishkindha/LevelNpc/KishkindhaMaceVaanar.j3o"
    /**
     * Built on first access; the jME arguments are radius 0.82, height 3.2 and mass 100, a larger
     * capsule than the bow man's 0.72 by 2.9.
     */
    override val walkControl: BetterCharacterControl by lazy {
        BetterCharacterControl(
            .82f, 3.2f, 100f)
    }
    /**
     * The setter is protected, so only this class or a subclass can point the weapon at a
     * different bone.
     */
    override var attachmentBoneName: String = "weapon.R"
        protected set

    override val defaultNPCWeaponType: WeaponType
        get() = WeaponType.KISHKINDHAMACE
    override val defaultNPCWeaponAssetName: String
        get() = "Models/Kishkindha/LevelNpc/KishkindhaVaanarMace.j3o"

    /**
     * A tilt of -15 degrees about the X axis, which is about -0.262 radians after DEG_TO_RAD.
     */
    override val initialNPCAbstractThrowAlignment: Quaternion =
        Quaternion().fromAngleAxis((-15f * FastMath.DEG_TO_RAD), Vector3f.UNIT_X)

    override val throwTimeFactor: Float
        get() = .58f

    override var commonNPCAndWeaponMaterial: Material

    init {
        // The cache is checked first so an already loaded material is reused rather than loaded
        // again.
        commonNPCAndWeaponMaterial = (assetManager.getFromCache(
            MaterialKey("Materials/Generated/Kishkindha/Vaanar.j3m")) as Material?) ?:
                assetManager.loadMaterial("Materials/Generated/Kishkindha/Vaanar.j3m")
    }

    /**
     * The mace material uses the same cache-first lookup and goes both to the weapon data and to
     * the model as an additional material.
     */
    val additionalMaterial : Material = (assetManager.getFromCache(
        MaterialKey("Materials/Generated/Kishkindha/VaanarMace.j3m")) as Material?) ?:
            assetManager.loadMaterial("Materials/Generated/Kishkindha/VaanarMace.j3m")


   /**
    * Health 580 and damage on hit 250, both above the bow man's 400 and 180.
    */
   override val npcGameState : NPCGameState = NPCGameState(
        MAX_HEALTH = 580f,
        healthImpactOnHit = 60f, damageInflictedOnHit = 250f
        )

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode : Node?,
        currWeaponType : WeaponType?,
        currWeaponBone : String?,
        materialMap : Map<VFXType, Material>
    ) {
        // Assigned before the super call, so the emitter is already set when the base
        // initialization runs.
        emitter = ParticleEmitter(kishkindhaVaanarNPCEmitterName,
            ParticleMesh.Type.Triangle, 1)

        super.initializeNPCData(
            renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap
        )

    }

    override fun initializeHelper(standAnimName: String) {

        // The safe call makes this a no-op when no weapon data is set yet.
        currentWeaponDataAndEffect?.weaponMaterial = additionalMaterial

        //override Material
        (holderNode.getChild(0) as Node)?.let {
            // Child 0 of the holder is taken as the loaded model; the mace gets its own material
            // through additionalMaterials.
            setNPCMaterial(
                commonNPCAndWeaponMaterial = commonNPCAndWeaponMaterial,
                npcNode = it,
                needScaling = false,
                additionalMaterials = arrayOf(additionalMaterial)
            )
        }
        holderNode.getChild(0).move(0f, 0f, 0f)

        animControl.setCurrentAction("Stand")
    }

}
