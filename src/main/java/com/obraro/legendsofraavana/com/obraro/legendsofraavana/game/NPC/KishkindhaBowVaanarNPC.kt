/*
 * Defines the Kishkindha bow Vaanar, a plain NPCAbstract subclass that sets its model, physics
 * capsule, material, stats and bow and arrow weapon types. Initialization installs its own
 * one-particle emitter and then defers to the base class. At attack time, shoot turns four
 * ShootType values into a bow shot driven by a separately animated bow, and sends any other type
 * to the base simple left-right shoot.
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

class KishkindhaBowVaanarNPC(assetManager: AssetManager,
                             rootNode: Node
): NPCAbstract(assetManager, rootNode) {

    override val holderNode = Node("KishkindhaBowVaanarNPCHolder")

    override val npcAssetAddress = "Models/Kishkindha/LevelNpc/KishkindhaBowVaanar.j3o"

    /**
     * Created lazily as a capsule of radius 0.82, height 3.2 and mass 100, the same sizes as the
     * Baali boss.
     */
    override val walkControl: BetterCharacterControl by lazy {
        BetterCharacterControl(
            0.82f,
            3.2f,
            100f
        )
    }

    override var attachmentBoneName = "hand.L"

    /**
     * Reuses the cached material when present and loads the file only on a cache miss.
     */
    override var commonNPCAndWeaponMaterial = assetManager.getFromCache(MaterialKey("Materials/Generated/Kishkindha/Vaanar" +
            ".j3m")) ?: assetManager.loadMaterial("Materials/Generated/Kishkindha/Vaanar.j3m")

    /**
     * Much lower figures than the Baali boss, which uses 9500 and 900 where this NPC uses 580 and
     * 250.
     */
    override val npcGameState = NPCGameState(580f, healthImpactOnHit = 60f, damageInflictedOnHit = 250f)

    override val defaultNPCWeaponType = WeaponType.KISHKINDHABOW

    override val defaultNPCWeaponAssetName = "Models/Kishkindha/LevelNpc/KishkindhaBowArrow.j3o"

    override val defaultNPCThrowableWeaponType = WeaponType.KISHKINDHAARROW
    override val throwTimeFactor = 0.73f

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {
        // Set before the base initializer is called, so the base code works with this emitter.
        emitter = ParticleEmitter(
            kishkindhaVaanarNPCEmitterName,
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

    /**
     * Adds nothing to the base helper; this NPC has no extra material to apply.
     */
    override fun initializeHelper(standAnimName: String) {
        super.initializeHelper(standAnimName)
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
        // Set before dispatch so the flag is already on when either attack routine starts.
        if (!npcGameState.isShootingInProgress) {
            npcGameState.isShootingInProgress = true
        }
        when(npcShootType) {
            // NPCTHROW, SimpleShoot, VFXShoot and ShockwaveSpecialShoot all become an arrow shot
            // using defaultNPCThrowableWeaponType. This shot plays "BowAttack" on the body and
            // "BowPullOnly" on the bow.
            ShootType.NPCTHROW, ShootType.SimpleShoot, ShootType.VFXShoot, ShootType.ShockwaveSpecialShoot -> {
                bowManThrowableShoot(
                    appMain, defaultNPCThrowableWeaponType,
                    animComposer, direction, tpf, "BowAttack",
                    standAnimName, initialThrowAlignment, bowAnimComposer,
                    "BowPullOnly"
                )
            }
            else -> {
                // Only ShootType values outside the four above reach this branch, which passes the
                // caller's weaponType through unchanged.
                simpleLRShoot(appMain, weaponType, animComposer, direction, tpf)
            }
        }
    }

    /**
     * Looked up once on first use, so the model with "hand.L_attachnode" must already be under
     * holderNode. A missing node or a non-Node result makes the cast throw.
     */
    val bowAnimComposer: AnimComposer by lazy {
        val bowAttachmentNode = holderNode.getChild(vaanarBowAttachmentNodeName) as Node
        bowAttachmentNode.getChild(0).getControl(AnimComposer::class.java)
    }
    companion object {
        val vaanarBowAttachmentNodeName = "hand.L_attachnode"
        val kishkindhaVaanarNPCEmitterName = "kishkindhaBowVaanarNPCEmitter"
    }
}
