/*
 * Defines a regular army soldier on top of NPCAbstract that attacks only by throwing its chakra.
 * Each instance flips a coin once when it is built, and that result fixes both the throw timing
 * and the throw alignment. The shoot override sends both the throw and the shockwave shoot types
 * to throwableShoot. Any other shoot type only clears the in-progress flag. The emitter is created
 * in initializeNPCData before the superclass set-up runs.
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
import com.jme3.math.FastMath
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
import kotlin.random.Random

class HaihayasArmyNPC(assetManager: AssetManager, rootNode: Node): NPCAbstract(assetManager, rootNode) {
    companion object {
        val haihayasNPCEmitterName = "HaihayasNPCEmitter"
    }

    override val holderNode = Node("HaihayasNPCHolder")

    override val npcAssetAddress = "Models/Haihayas/LevelNpc/HaihayasArmy.j3o"

    /**
     * Radius 0.78, height 3.1, mass 100: a smaller and lighter body than the boss.
     */
    override val walkControl: BetterCharacterControl by lazy {
        BetterCharacterControl(
            0.78f,
            3.1f,
            100f
        )
    }

    override var attachmentBoneName = "weapon.R"

    override var commonNPCAndWeaponMaterial = (assetManager.getFromCache(MaterialKey("Materials/Generated/Haihayas/HaihayasArmy.j3m"))
        ?: assetManager.loadMaterial("Materials/Generated/Haihayas/HaihayasArmy.j3m")) as Material


    /**
     * If each hit takes healthImpactOnHit from MAX_HEALTH, the soldier lasts 600 / 60 = 10 hits.
     */
    override val npcGameState = NPCGameState(
        MAX_HEALTH = 600f,
        healthImpactOnHit = 60f,
        damageInflictedOnHit = 250f
    )

    override val defaultNPCWeaponType = WeaponType.HAIHAYASARMYWEAPON
    override val defaultNPCWeaponAssetName = "Models/Haihayas/LevelNpc/HaihayasChakraWeapon.j3o"

    /**
     * Thrown weapon type, separate from the held weapon type.
     */
    override val defaultNPCThrowableWeaponType = WeaponType.HAIHAYASARMYCHAKRA

    /**
     * Drawn once per instance; true gives a throw factor of 0.34 and a −30° Z roll, false gives
     * 0.675 and +30°, so timing and angle always come as a pair.
     */
    val throwRandom = Random.nextBoolean()
    override val throwTimeFactor = if (throwRandom) 0.34f else 0.675f

    /**
     * PI * 0.1 is an 18° tilt about X, combined with PI / 6 (30°) about Z; only the sign of the Z
     * angle differs between the two branches.
     */
    override val initialNPCAbstractThrowAlignment =
        if(throwRandom) {
            Quaternion().fromAngleAxis(FastMath.PI * 0.1f, Vector3f.UNIT_X).mult(Quaternion().fromAngleAxis(-FastMath.PI * (1f / 6f), Vector3f.UNIT_Z))
        }
        else {
            Quaternion().fromAngleAxis(FastMath.PI * 0.1f, Vector3f.UNIT_X).mult(Quaternion().fromAngleAxis(FastMath.PI * (1f / 6f), Vector3f.UNIT_Z))
        }

    override fun initializeNPCData(renderManager: RenderManager?,
                                   bulletAppState: BulletAppState,
                                   currWeaponNode: Node?,
                                   currWeaponType: WeaponType?,
                                   currWeaponBone: String?,
                                   materialMap: Map<VFXType, Material>)
    {
        // Assigned before the super call so the shared initialisation sees this named emitter.
        emitter = ParticleEmitter(haihayasNPCEmitterName, ParticleMesh.Type.Triangle, 1)
        super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap)
    }

    override fun shoot(appMain: LegendsOfRaavana?,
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
                       throwCallTimeFactor: Float)
    {
        // Marked as shooting before the shoot type is checked; this method clears the flag only in
        // the else branch.
        if (!npcGameState.isShootingInProgress) {
            npcGameState.isShootingInProgress = true
        }

        when(npcShootType) {
            ShootType.NPCTHROW, ShootType.ShockwaveSpecialShoot -> {
                // Both types throw defaultNPCThrowableWeaponType whatever weaponType is passed in,
                // using the alignment supplied by the caller.
                throwableShoot(appMain, defaultNPCThrowableWeaponType, animComposer, direction, tpf, throwAttackAnimName, initialThrowAlignment = initialThrowAlignment)
            }
            else -> {
                // Types with no attack here reset the flag at once, so the soldier is not left
                // marked as shooting.
                npcGameState.isShootingInProgress = false
            }
        }
    }
}
