/*
 * Sets up the creeper enemy on top of NPCAbstract, supplying model and weapon asset paths, a
 * physics capsule, the bark material and one extra overlay material. During setup,
 * initializeHelper passes these materials to setNPCMaterial. That method finds the body and
 * overlay geometries by fixed child indexes under the holder node's first child. When attacking,
 * shoot raises the shooting flag, sends throw attacks to throwableShoot and sends every other
 * attack type to simpleLRShoot.
 */
package com.obraro.legendsofraavana.game.NPC

import com.jme3.anim.AnimComposer
import com.jme3.asset.AssetManager
import com.jme3.asset.MaterialKey
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.control.BetterCharacterControl
import com.jme3.effect.ParticleEmitter
import com.jme3.material.Material
import com.jme3.math.Quaternion
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.renderer.queue.RenderQueue
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.util.TangentBinormalGenerator
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana

class NivataKavachasCreeperNPC(
    assetManager: AssetManager,
    rootNode: Node
) : NPCAbstract(assetManager, rootNode){

    override val npcAssetAddress = "Models/NivatKavachas/LevelNpc/CreeperNPC.j3o"

    /**
     * Left null here, because this class creates no emitter, whereas NivataKavachasNPC1 builds its
     * own in initializeNPCData.
     */
    override var emitter: ParticleEmitter? = null
    override val holderNode = Node(creeperHolderNodeName)

    override val defaultNPCWeaponType = WeaponType.NIVATKAVACHASCREEPERWEAPON

    override val defaultNPCWeaponAssetName = "Models/NivatKavachas/LevelNpc/CreeperWeapon.j3o"

    /**
     * Capsule of radius 0.7, height 2.8 and mass 130, built lazily on first access; it is smaller
     * than NivataKavachasNPC1's 0.9 by 3.8 capsule of the same mass.
     */
    override val walkControl : BetterCharacterControl by lazy {
        BetterCharacterControl(
            0.7f, 2.8f, 130f
        )
    }

    override var attachmentBoneName = "weapon.R"
        protected set

    /**
     * Reuses the bark material when the asset cache already holds it; the nullable cast lets a
     * cache miss fall through to loadMaterial.
     */
    override var commonNPCAndWeaponMaterial = assetManager.getFromCache(
        MaterialKey("Materials/Generated/Nivatkavachas/Bark.j3m")) as Material? ?:
        assetManager.loadMaterial("Materials/Generated/Nivatkavachas/Bark.j3m")

    /**
     * Holds exactly one material, the creeper overlay, loaded the same cache-first way;
     * setNPCMaterial only ever reads its first entry.
     */
    override val listOfAdditionalMaterials: List<Material> by lazy {
        listOf(
            assetManager.getFromCache(
                MaterialKey("Materials/Generated/Nivatkavachas/CreeperNPCCreeper.j3m")
            ) as Material? ?: assetManager.loadMaterial("Materials/Generated/Nivatkavachas/CreeperNPCCreeper.j3m")
        )
    }

    /**
     * Same health as NivataKavachasNPC1.
     */
    override val npcGameState: NPCGameState = NPCGameState(
        MAX_HEALTH = 350f,
    )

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
        // Only raises the flag; this method never clears it, so it stays set after the attack call
        // returns.
        if(!npcGameState.isShootingInProgress) {
            npcGameState.isShootingInProgress = true
        }
        // Only NPCTHROW takes a different path. SimpleShoot, VFXShoot, ShockwaveSpecialShoot and
        // any other type all go to simpleLRShoot, so the creeper uses the plain shot for
        // everything except throws.
        when(npcShootType) {
            ShootType.SimpleShoot,
            ShootType.VFXShoot,
            ShootType.ShockwaveSpecialShoot -> {
                simpleLRShoot(
                    appMain,
                    weaponType,
                    animComposer,
                    direction,
                    tpf
                )
            }
            ShootType.NPCTHROW  -> {
                // Throw attacks pass the throw and stand animation names, a false flag and
                // throwCallTimeFactor on to the shared throwableShoot.
                throwableShoot(
                    appMain,
                    weaponType,
                    animComposer,
                    direction,
                    tpf,
                    throwAttackAnimName,
                    standAnimName,
                    false,
                    throwCallTimeFactor = throwCallTimeFactor
                )
            }
            else -> {
                simpleLRShoot(
                    appMain,
                    weaponType,
                    animComposer,
                    direction,
                    tpf
                )
            }
        }

    }

    /**
     * Delegates unchanged to the base setup; unlike NivataKavachasNPC1 it creates no emitter
     * beforehand, so emitter is still null when the base runs.
     */
    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {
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
     * Hit reactions are left entirely to the base class.
     */
    override fun updateOnBeingHitByVFXOrThrowOrShock(
        appMainRef: LegendsOfRaavana?,
        hitByNPCData: NPCAbstract?,
        onHitAnimString: String,
        tpf: Float
    ) {
        super.updateOnBeingHitByVFXOrThrowOrShock(
            appMainRef,
            hitByNPCData,
            onHitAnimString,
            tpf
        )
    }

    override fun initializeHelper(standAnimName: String) {
        // The weapon shares the bark material with the body.
        currentWeaponDataAndEffect?.weaponMaterial = commonNPCAndWeaponMaterial
        // Expects the loaded model to be the holder node's first child and to be a Node; otherwise
        // the cast throws.
        val npcNode = holderNode.getChild(0) as Node
        // needScaling is passed as true and the scale vector and hit material take their defaults,
        // but this class's setNPCMaterial applies its own fixed 1.3 by 1.4 UV scale instead.
        setNPCMaterial(
            commonNPCAndWeaponMaterial,
            npcNode,
            true,
            additionalMaterials = listOfAdditionalMaterials?.toTypedArray()
        )
        npcNode.move(0f, 0f, 0f)
        // Starts the standing animation only after materials are in place.
        animControl.setCurrentAction(standAnimName)
    }

    /**
     * Relies on a fixed hierarchy: npcNode's first child is a Node whose child 1 is the body
     * Geometry and whose child 0 is the overlay Geometry. Any other layout makes these casts
     * throw.
     */
    override fun setNPCMaterial(
        commonNPCAndWeaponMaterial: Material,
        npcNode: Node,
        needScaling: Boolean,
        scaleVecIfNeeded: Vector2f,
        additionalMaterials: Array<Material>?,
        hitObjectMaterial: Material
    ) {
        ((npcNode.getChild(0) as Node).getChild(1) as Geometry).apply {
            // Scales the UVs in place by 1.3 horizontally and 1.4 vertically, so a coordinate of
            // (0.5, 0.5) becomes (0.65, 0.7); calling this twice on the same mesh compounds the
            // scale.
            mesh.scaleTextureCoordinates(Vector2f(1.3f,1.4f))
            // Tangents are generated after the UV change because they are derived from the texture
            // coordinates.
            TangentBinormalGenerator.generate(mesh)
            material = commonNPCAndWeaponMaterial
        }
        // The first additional material, if any, goes on a transparent overlay mesh
        ((npcNode.getChild(0) as Node).getChild(0) as Geometry).apply {
            if (additionalMaterials != null) {
                // Only the first entry is used, so a non-null but empty array would throw here.
                material = additionalMaterials[0]
                // The Transparent bucket renders after opaque geometry, which lets the overlay
                // blend over the body.
                queueBucket= RenderQueue.Bucket.Transparent
            }
            else
                material = commonNPCAndWeaponMaterial
        }
    }

    companion object{
        val nivatakavachasCreeperEmitterName = "NivatakavachasCreeperEmitter"
        val creeperHolderNodeName = "NivatkavachaNPCCreeperHolder"
    }

}
