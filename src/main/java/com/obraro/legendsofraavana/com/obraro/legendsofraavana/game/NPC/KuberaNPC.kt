/*
 * Defines Kubera, a deva boss or guard NPC built on BossAndGuardNPCAbstract. It has far more
 * health than the army NPC but uses the same weapon material file, weapon bone and emitter name as
 * KuberaArmyNPC. Initialization runs in the same order: initializeNPCData creates the emitter
 * before the base setup, and initializeHelper sets the weapon material, skins the model and starts
 * "Stand". Attacks enter through shoot, which marks a shot as in progress and then always performs
 * a throw through throwableShoot.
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.MultiThrowControl
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana

class KuberaNPC(assetManager: AssetManager, rootNode: Node) :
    BossAndGuardNPCAbstract(assetManager, rootNode) {

    // Reuse the cached material when it has already been loaded
    override var commonNPCAndWeaponMaterial: Material = assetManager.getFromCache(MaterialKey("Materials/Generated/Kubera Lanka/Kubera.j3m"))
        ?: assetManager.loadMaterial("Materials/Generated/Kubera Lanka/Kubera.j3m")
    /**
     * Read from the same weapon material file KuberaArmyNPC uses; it goes to the weapon and is
     * passed to setNPCMaterial as an extra material.
     */
    val additionalMaterial: Material = assetManager.getFromCache(MaterialKey("Materials/Generated/Kubera Lanka/KuberaArmyWeapon.j3m"))
        ?: assetManager.loadMaterial("Materials/Generated/Kubera Lanka/KuberaArmyWeapon.j3m")

    /**
     * An empty map: no weapon type has a MultiThrowControl for this NPC.
     */
    override val multiThrowControlMap  = mapOf<WeaponType, MultiThrowControl>()
    override val isDeva: Boolean = true

    var canBeUsedAsBothBossAndNormal: Boolean = false
    var strollPath: Map<Int, Array<Int>>? = null
    var escapePath: Map<Int, Array<Int>>?= null
    override val holderNode: Node = Node("KuberaHolderNode")

    override val npcAssetAddress: String = "Models/Kubera Lanka/LevelNpc/Kubera.j3o"

    /**
     * Built lazily, with radius 0.76, height 3.1 and mass 160, so the capsule is larger and
     * heavier than the army NPC's 0.72, 2.9 and 100.
     */
    override val walkControl: BetterCharacterControl by lazy {
        BetterCharacterControl(0.76f, 3.1f, 160f)
    }
    override var attachmentBoneName = "weapon.R"

    companion object{
        val kuberaHitAnimStartRandom = arrayOf<Float>(0.4f, 0.7f, 0.9f)
    }

    /**
     * Health is 6800 against the army NPC's 350, and the per-hit values are 80 and 400 against 60
     * and 180.
     */
    override val npcGameState: NPCGameState = NPCGameState(
        MAX_HEALTH = 6800f,
        healthImpactOnHit = 80f,
        damageInflictedOnHit = 400f
    )

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>,
    ) {
        // Reuses KuberaArmyNPC's emitter name and is set before the super call, so it is in place
        // when the base initialization runs.
        emitter = ParticleEmitter(
            KuberaArmyNPC.kuberaArmyNPCEmitterName,
            ParticleMesh.Type.Triangle,
            1
        )
        super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap)
    }

    override fun initializeHelper(standAnimName: String) {
        // Follows the same order as KuberaArmyNPC.initializeHelper: the weapon material is set
        // before the model is skinned.
        currentWeaponDataAndEffect?.weaponMaterial = additionalMaterial
        // Throws unless holderNode's first child is the loaded model Node.
        val npcModel = holderNode.getChild(0) as Node
        setNPCMaterial(commonNPCAndWeaponMaterial, npcModel,
            needScaling = false,
            additionalMaterials = arrayOf(additionalMaterial))
        npcModel.move(0f, 0f, 0f)
        animControl.setCurrentAction("Stand")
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
        // This method only raises the flag, so a call made while a shot is already in progress
        // leaves it true.
        if(!npcGameState.isShootingInProgress){
            npcGameState.isShootingInProgress = true
        }

        // Every shoot type, listed or falling to else, reaches the same throwableShoot call with
        // the fixed animation "ThrowAttack". The animation names, shockwave emitter and initial
        // throw alignment passed in do not affect this call.
        when(npcShootType){
            ShootType.NPCTHROW, ShootType.SimpleShoot, ShootType.VFXShoot, ShootType.ShockwaveSpecialShoot -> {
                throwableShoot(
                    appMain,
                    weaponType,
                    animComposer,
                    direction,
                    tpf,
                    "ThrowAttack",
                    standAnimName,
                    false,
                    throwCallTimeFactor = throwCallTimeFactor
                )
            }
            else -> throwableShoot(
                appMain,
                weaponType,
                animComposer,
                direction,
                tpf,
                "ThrowAttack",
                standAnimName,
                false,
                throwCallTimeFactor = throwCallTimeFactor
            )
        }
    }
}
