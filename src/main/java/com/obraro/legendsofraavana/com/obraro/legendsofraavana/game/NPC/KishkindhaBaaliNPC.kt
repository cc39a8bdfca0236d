/*
 * Defines the Kishkindha Baali boss, a BossAndGuardNPCAbstract subclass that fills in its model
 * path, physics capsule, materials, stats and weapon types, then routes each attack request to a
 * base-class attack routine. Setup runs in two steps: initializeNPCData installs a dedicated
 * particle emitter before handing over to the base initializer, and initializeHelper later dresses
 * the loaded model and starts its stand action. At attack time, shoot picks a mace throw, a bow
 * shot or a left-right shockwave from the requested ShootType. The bow's animation composer is
 * found lazily in the loaded model on first use.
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

class KishkindhaBaaliNPC(assetManager: AssetManager,
                         rootNode: Node,
) : BossAndGuardNPCAbstract(assetManager, rootNode) {

    override val holderNode = Node("KishkindhaBaaliNPCHolder")

    override val npcAssetAddress = "Models/Kishkindha/LevelNpc/KishkindhaBaali.j3o"

    /**
     * Built on first access, as a capsule of radius 0.82 and height 3.2 with mass 100.
     */
    override  val walkControl: BetterCharacterControl by lazy {
        BetterCharacterControl(
            0.82f,
            3.2f,
            100f
        )
    }

    override var attachmentBoneName = "weapon.R"

    /**
     * Looked up in the asset cache first, so one shared material is reused and the file is loaded
     * only when the cache has none.
     */
    override var commonNPCAndWeaponMaterial = assetManager.getFromCache(MaterialKey("Materials/Generated/Kishkindha/Baali" +
            ".j3m")) ?: assetManager.loadMaterial("Materials/Generated/Kishkindha/Baali.j3m")

    /**
     * Second material for the mace; it is assigned to the weapon data and passed as an extra
     * material in initializeHelper.
     */
    val additionalMaterial = assetManager.getFromCache(MaterialKey("Materials/Generated/Kishkindha/VaanarMace.j3m"))
        ?: assetManager.loadMaterial("Materials/Generated/Kishkindha/VaanarMace.j3m")

    override val npcGameState = NPCGameState(9500f, healthImpactOnHit = 60f, damageInflictedOnHit = 900f)

    /**
     * Left empty, so this NPC registers no multi-throw controls.
     */
    override val multiThrowControlMap = mapOf<WeaponType, MultiThrowControl>()

    override val defaultNPCWeaponType = WeaponType.KISHKINDHABAALIMACE

    override val defaultNPCWeaponAssetName = "Models/Kishkindha/LevelNpc/KishkindhaBaaliMace.j3o"

    override val defaultNPCThrowableWeaponType = WeaponType.KISHKINDHAARROW

    override val leftRightShockwaveAnimLengthFactor = 0.82f
    override val throwTimeFactor = 0.75f
    /**
     * Time factor used for the mace throw in shoot, in place of the caller's throwCallTimeFactor.
     */
    val baaliMaceThrowFactor = 0.58f

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {
        // Assigned before the base initializer runs, so any use of emitter inside
        // super.initializeNPCData finds this one-particle triangle emitter.
        emitter = ParticleEmitter(
            kishkindhaBaaliNPCEmitterName,
            ParticleMesh.Type.Triangle, 1
        )
        super.initializeNPCData(
            renderManager,
            bulletAppState,
            currWeaponNode,
            currWeaponType,
            currWeaponBone,
            materialMap
        )
    }

    override fun initializeHelper(standAnimName: String) {
        currentWeaponDataAndEffect?.weaponMaterial = additionalMaterial
        // Assumes the loaded model is the holder's first child and is a Node; otherwise the cast
        // throws.
        val currentNode = holderNode.getChild(0) as Node
        setNPCMaterial(commonNPCAndWeaponMaterial, currentNode, false, additionalMaterials = arrayOf(additionalMaterial))
        currentNode.move(0f, 0f, 0f)
        animControl.setCurrentAction("Stand")
    }

    /**
     * Whatever animation name the caller passes, the base shockwave always runs with
     * "LeftRightAttack".
     */
    override fun shockWaveOrSpecialShoot(
        appMain: LegendsOfRaavana?, weaponType: WeaponType,
        animComposer: AnimComposer,
        direction: Vector3f, tpf: Float, shockwaveShootAnimName: String,
        standAnimName: String, shockwaveEmitter: ParticleEmitter?
    ) {
        super.shockWaveOrSpecialShoot(
            appMain, weaponType, animComposer, direction,
            tpf, "LeftRightAttack", standAnimName, shockwaveEmitter
        )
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
        // Marks the attack as started before dispatch, so every branch below runs with the
        // in-progress flag already set.
        if (!npcGameState.isShootingInProgress) {
            npcGameState.isShootingInProgress = true
        }
        when(npcShootType) {
            ShootType.NPCTHROW, ShootType.SimpleShoot -> {
                // The mace is thrown as defaultNPCWeaponType, whatever weaponType was passed. For
                // example, a SimpleShoot request plays "ThrowAttack" with the 0.58 factor.
                throwableShoot(
                    appMain, defaultNPCWeaponType, animComposer, direction, tpf,
                    "ThrowAttack",  standAnimName, false, throwCallTimeFactor = baaliMaceThrowFactor
                )
            }
            ShootType.VFXShoot -> {
                // Arrow shot that drives the bow's own composer with "BowPullOnly" alongside the
                // body's "BowAttack".
                bowManThrowableShoot(
                    appMain, defaultNPCThrowableWeaponType,
                    animComposer, direction, tpf, "BowAttack",
                    standAnimName, initialThrowAlignment, bowAnimComposer,
                    "BowPullOnly"
                )
            }
            else -> {
                // Every remaining ShootType falls through to the left-right shockwave.
                shockWaveOrSpecialShoot(appMain, defaultNPCWeaponType, animComposer, direction, tpf,
                    "LeftRightAttack", standAnimName, shockwaveEmitter)
            }
        }
    }

    /**
     * Resolved on first access and then cached, so it must not be read before the model with its
     * "hand.L_attachnode" node is attached under holderNode. The composer comes from that node's
     * first child.
     */
    val bowAnimComposer: AnimComposer by lazy {
        val bowAttachmentNode = holderNode.getChild(baaliBowAttachmentNodeName) as Node
        bowAttachmentNode.getChild(0).getControl(AnimComposer::class.java)
    }
    companion object {
        val baaliBowAttachmentNodeName = "hand.L_attachnode"
        val kishkindhaBaaliNPCEmitterName = "kishkindhaBaaliNPCEmitter"
    }
}
