/*
 * A regular enemy NPC built on NPCAbstract: it supplies the model, material, physics capsule,
 * combat stats and throw timing. After the base initialization it creates one emitter and
 * configures it from the shared LegendsOfRaavana.weaponVFXEmitterMap entry for
 * YAMALIZARDDUMMYWEAPONFORVFX. It then attaches that emitter under the scene's "EmitterRootNode".
 * shoot handles only NPCTHROW, as a throw using the "Attack" animation and this class's
 * throwTimeFactor. Every other type clears the shooting flag. throwableShootIsVFXNeededHelper
 * always answers true.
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

class YamaLizardNPC(assetManager : AssetManager, rootNode : Node) : NPCAbstract(assetManager, rootNode) {
    companion object {
        private val YamaLizardNPCEmitterName = "YamaLizardNPCEmitter"
        val yamaLizardNPCEmitterName
            get() = YamaLizardNPCEmitterName
    }

    override val holderNode = Node("YamaLizardNPCHolder")
    override val npcAssetAddress = "Models/Yama Lok/LevelNpc/YamaLizards.j3o"
    override val walkControl: BetterCharacterControl by lazy {
        // Capsule with radius 1.26, height 2.15 and mass 100.
        BetterCharacterControl(1.26f, 2.15f, 100f)
    }

    override var attachmentBoneName: String = "weapon.R"

    /**
     * On a cache miss, getFromCache gives null, so the material is loaded from its file instead.
     */
    override var commonNPCAndWeaponMaterial = assetManager.getFromCache(MaterialKey("Materials/Generated/Yama Lok/YamaLizards.j3m")) as Material?
        ?: assetManager.loadMaterial("Materials/Generated/Yama Lok/YamaLizards.j3m")

    override val npcGameState = NPCGameState(
        MAX_HEALTH = 680.0F, healthImpactOnHit = 80.0F, damageInflictedOnHit = 250.0F)

    /**
     * shoot passes this as throwCallTimeFactor in place of the value the caller supplies.
     */
    override val throwTimeFactor = 0.32F

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {
        super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap)

        // The emitter is created after the base call, so its configuration below is done entirely
        // in this class.
        emitter = ParticleEmitter(yamaLizardNPCEmitterName, ParticleMesh.Type.Triangle, 1)
        // The root node must already hold a Node named "EmitterRootNode". Otherwise the cast of a
        // null or non-Node child throws.
        val weaponVFXEmitterNode = rootNode.getChild("EmitterRootNode") as Node

        // With no map entry the let block is skipped. The emitter then exists but is neither
        // configured nor attached to the scene.
        val emitterVfxMaterialData = LegendsOfRaavana.weaponVFXEmitterMap[WeaponType.YAMALIZARDDUMMYWEAPONFORVFX]
        emitterVfxMaterialData?.let { it ->
            reconfigureEmitter(emitter, emitterVfxMaterialData, materialMap)
            // The emitter starts disabled.
            emitter!!.isEnabled = false
            // One-time effects are preloaded into the renderer when a RenderManager is given.
            // Otherwise any particles left in the emitter are cleared.
            if (it.isOneTimeEffect) {
                renderManager?.preloadScene(emitter)
            } else {
                emitter!!.killAllParticles()
            }

            // The hasChild check keeps the same emitter from being attached twice.
            if(!weaponVFXEmitterNode.hasChild(emitter)) {
                weaponVFXEmitterNode.attachChild(emitter)
            }
        }
    }

    /**
     * Unlike the throw path's own flag handling, this method never raises isShootingInProgress
     * itself. It only lowers it for shoot types other than NPCTHROW.
     */
    override fun shoot(appMain : LegendsOfRaavana?, weaponType: WeaponType, animComposer: AnimComposer, direction: Vector3f, tpf: Float, npcShootType: ShootType, shootVFXAnimName: String, LRShootAnimName: String, throwAttackAnimName: String, shockWaveSpecialAttackAnimName: String, shockwaveEmitter: ParticleEmitter?, standAnimName: String, initialThrowAlignment: Quaternion?, throwCallTimeFactor: Float) {
        when (npcShootType) {
            // The caller's weaponType and alignment are forwarded. The animation name is fixed to
            // "Attack" and VFX is requested.
            ShootType.NPCTHROW -> throwableShoot(
                appMain,
                weaponType,
                animComposer,
                direction,
                tpf,
                "Attack",
                standAnimName,
                isVFXNeeded = true,
                initialThrowAlignment = initialThrowAlignment,
                throwCallTimeFactor = throwTimeFactor
            )
            else -> { npcGameState.isShootingInProgress = false }
        }
    }

    /**
     * Ignores its argument, so every throw by this NPC is treated as needing VFX.
     */
    override fun throwableShootIsVFXNeededHelper(isVFXNeeded: Boolean): Boolean {
        return true
    }
}
