/*
 * Defines the Kailasha army foot soldier: its model, weapon and material paths, physics body,
 * health numbers, a single particle emitter and the timing and turn of its thrown weapon. All
 * behavior comes from NPCAbstract, with only these values supplied.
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

class KailashaArmyNPC(
    assetManager: AssetManager,
    rootNode: Node,
):NPCAbstract(assetManager, rootNode) {

    companion object{
        /**
         * Name given to the single emitter built in initializeNPCData.
         */
        val kailashaArmyNPCEmitterName = "kailashaArmyNPCEmitter"
    }

    override val holderNode: Node = Node("KailashaArmyHolderNode")
    override val npcAssetAddress: String = "Models/Kailasha/LevelNpc/KailashaArmy.j3o"
    /**
     * Built on first access with radius 0.72, height 3.2 and mass 120, a thinner and heavier body
     * than IndraDeva's.
     */
    override val walkControl: BetterCharacterControl by lazy {
        BetterCharacterControl(0.72f, 3.2f, 120f)
    }
    override var attachmentBoneName: String = "weapon.R"
        protected set
    /**
     * Takes the material from the asset cache when it is there, and otherwise loads it from the
     * same path.
     */
    override var commonNPCAndWeaponMaterial: Material  =
        assetManager.getFromCache(MaterialKey("Materials/Generated/Kailasha/KailashaArmy.j3m")) as Material?
            ?: assetManager.loadMaterial("Materials/Generated/Kailasha/KailashaArmy.j3m")

    override val npcGameState: NPCGameState = NPCGameState(MAX_HEALTH = 500f, healthImpactOnHit = 50f, damageInflictedOnHit = 200f)

    override val defaultNPCWeaponType: WeaponType
        get() = WeaponType.KAILASHAARMYWEAPON
    override val defaultNPCWeaponAssetName: String
        get() = "Models/Kailasha/LevelNpc/KailashaArmyDanda.j3o"
    /**
     * Turns the thrown weapon a quarter turn, 90 degrees, about the X axis.
     */
    override val initialNPCAbstractThrowAlignment: Quaternion =
        Quaternion().fromAngleAxis(FastMath.HALF_PI, Vector3f.UNIT_X)

    /**
     * Throw timing as a share of clip length, 0.28 here against IndraDeva's 0.23.
     */
    override val throwTimeFactor: Float
        get() = 0.28f

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>,
    ) {
        // Created before the base initialization runs, with the same one-particle triangle mesh
        // that IndraDeva uses.
        emitter = ParticleEmitter( kailashaArmyNPCEmitterName, ParticleMesh.Type.Triangle, 1)
        super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap)
    }


}
