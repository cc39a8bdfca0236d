/*
 * Implements a boss NPC whose throw attack launches two throwable weapons during one animation
 * pass, the second aimed slightly off the first, and whose shockwave attack goes through the
 * inherited single-throw path. shoot picks the attack from the shoot type. multiThrowableShoot
 * drives a paused animation by adding tpf to its clock on each call and fires each throw once the
 * clock passes a set fraction of the clip length. Per-throw progress flags live in the
 * MultiThrowControl list stored in multiThrowControlMap under the throwable weapon type, and that
 * list must hold at least two entries before any throw attack runs.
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces.NpcMultiAttackThrowControlInterface
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.MultiThrowControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.walkDirection
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlin.random.Random

class SuryaDeva(assetManager: AssetManager, rootNode: Node) : BossAndGuardNPCAbstract(assetManager, rootNode), NpcMultiAttackThrowControlInterface {
    companion object {
        val SuryaDevaEmitterName = "SuryaDevaEmitterName"
    }

    override val holderNode: Node = Node("SuryaDevaHolder")

    override val npcAssetAddress: String
        get() = "Models/Swarga Lok/IndraLok/LevelNpc/SuryaDeva.j3o"

    /**
     * Created lazily with radius 0.8, height 3.25 and mass 110, the BetterCharacterControl
     * constructor order.
     */
    override val walkControl: BetterCharacterControl by lazy {
        BetterCharacterControl(0.8f, 3.25f, 110f)
    }

    override var attachmentBoneName = "weapon.R"
        protected set

    /**
     * Reuses the material from the asset cache when present and loads it from disk otherwise.
     */
    override var commonNPCAndWeaponMaterial =
        assetManager.getFromCache(MaterialKey("Materials/Generated/Swarga Lok/Indra Lok/SuryaDeva.j3m")) as Material? ?:
        assetManager.loadMaterial("Materials/Generated/Swarga Lok/Indra Lok/SuryaDeva.j3m")
    override val npcGameState: NPCGameState = NPCGameState(
            MAX_HEALTH = 1.3E4f,
            healthImpactOnHit = 50f,
            damageInflictedOnHit = 750f
        )
    override val isDeva: Boolean
        get() = true
    /**
     * Matches the two throw slots, indices 0 and 1, used by the progress helpers below.
     */
    override val MAX_SIMULTANEOUS_THROW: Int
        get() = 2
    override val multiThrowControlMap: MutableMap<WeaponType, MultiThrowControl> = mutableMapOf()
    override val defaultNPCWeaponType: WeaponType
        get() = WeaponType.SURYADEVAWEAPON

    override val defaultNPCWeaponAssetName: String
        get() = "Models/Swarga Lok/IndraLok/LevelNpc/SuryaDevaWeapon.j3o"
    override val defaultNPCThrowableWeaponType: WeaponType
        get() = WeaponType.SURYADEVASTRACHAKRA
    override val vfxAnimTimeFactor: Float
        get() = 0.56f
    /**
     * Fraction of the throw clip at which the first weapon leaves; with a 2 s clip that is 0.42 s.
     */
    override val throwTimeFactor: Float
        get() = 0.21f

    /**
     * Fraction for the second weapon; the same 2 s clip releases it at 1.44 s.
     */
    val throwTimeFactor2 = 0.72f

    /**
     * Tilts the first thrown weapon 18 degrees about X, then −30 degrees about Z.
     */
    override val initialNPCAbstractThrowAlignment: Quaternion =
        Quaternion().fromAngleAxis(18f * FastMath.DEG_TO_RAD, Vector3f.UNIT_X).mult(Quaternion().fromAngleAxis(-30f * FastMath.DEG_TO_RAD, Vector3f.UNIT_Z))
    /**
     * Mirror of the first alignment, +30 degrees about Z, so the two weapons spin to opposite
     * sides.
     */
    val initialNPCAbstractThrowAlignment2: Quaternion =
        Quaternion().fromAngleAxis(18f * FastMath.DEG_TO_RAD, Vector3f.UNIT_X).mult(Quaternion().fromAngleAxis(30f * FastMath.DEG_TO_RAD, Vector3f.UNIT_Z))

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {
        // Builds the emitter with this boss's name and room for one triangle particle, then runs
        // the base initialization.
        emitter = ParticleEmitter(SuryaDevaEmitterName, ParticleMesh.Type.Triangle, 1)
        super.initializeNPCData(renderManager,
            bulletAppState,
            currWeaponNode,
            currWeaponType,
            currWeaponBone,
            materialMap)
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
        // The throwCallTimeFactor argument is not read: throws use this class's throwTimeFactor,
        // and shockwaves use vfxAnimTimeFactor.
        when(npcShootType) {
            ShootType.NPCTHROW -> {
                multiThrowableShoot(appMain, weaponType, animComposer, direction, tpf, "ThrowAttack", standAnimName, true, initialThrowAlignment, throwTimeFactor)
            }
            ShootType.ShockwaveSpecialShoot -> {
                throwableShoot(appMain, weaponType, animComposer, direction, tpf, "ShockwaveAttack", standAnimName, true, initialThrowAlignment, vfxAnimTimeFactor)
            }
            else -> {
                // Any other shoot type plays nothing and only clears the shooting flag.
                npcGameState.isShootingInProgress = false
            }
        }
    }

    fun multiThrowableShoot(
        appMain: LegendsOfRaavana?,
        weaponType: WeaponType,
        animComposer: AnimComposer,
        direction: Vector3f,
        tpf: Float,
        throwAttackAnimName: String,
        standAnimName: String,
        isVFXNeeded: Boolean,
        initialThrowAlignment: Quaternion?,
        throwCallTimeFactor: Float
    ) {
        appMain?.let {
            // Starts the attack only when the throw clip is not already current and neither throw
            // slot is busy. Speed is set to 0 so the clip stays frozen and advances only through
            // the tpf added at the end of this method.
            if (animComposer.currentAction != animComposer.action(throwAttackAnimName) && !isSuryaFirstThrowInProgress() && !isSuryaSecondThrowInProgress()) {
                animComposer.setCurrentAction(throwAttackAnimName)
                animComposer.currentAction.speed = 0.0
                // Stops walking and turns toward the target for the whole throw.
                walkControl.walkDirection = Vector3f(0f, 0f, 0f)
                walkControl.viewDirection = direction
            }
            else {
                // Setting slot 0's flag keeps the first throw from firing again. Because of the
                // else-if, at most one weapon is released per call.
                if (!isSuryaFirstThrowInProgress() && animComposer.time >= throwTimeFactor * animComposer.currentAction.length) {
                    this.getCollisionDataForNpcMultiShoot(defaultNPCThrowableWeaponType, direction, false, appMain, true, initialNPCAbstractThrowAlignment, 0)
                    this.npcThrowHasBeenCalled = true
                    setSuryaThrowProgress(0, true)
                }
                else if (!isSuryaSecondThrowInProgress() && animComposer.time >= throwTimeFactor2 * animComposer.currentAction.length) {
                    // Second throw is turned slightly left or right at random
                    val vstDividendMult = if (Random.nextBoolean()) -1.4f else 1.4f
                    // Turns the aim about the vertical axis by ±1.4 degrees.
                    val vstDir = Quaternion().fromAngleAxis(vstDividendMult * FastMath.DEG_TO_RAD, Vector3f.UNIT_Y).mult(direction)
                    this.getCollisionDataForNpcMultiShoot(defaultNPCThrowableWeaponType, vstDir, false, appMain, true, initialNPCAbstractThrowAlignment2, 1)
                    this.npcThrowHasBeenCalled = true
                    setSuryaThrowProgress(1, true)
                }
                // At 94% of the clip (1.88 s of a 2 s clip) the attack ends: normal speed returns,
                // the stand clip plays and the clock resets. The throw flags are not cleared here,
                // and the start check above waits until both are false.
                if (animComposer.time >= 0.94f * animComposer.currentAction.length) {
                    animComposer.currentAction.speed = 1.0
                    animComposer.setCurrentAction(standAnimName)
                    npcGameState.isShootingInProgress = false
                    animComposer.time = 0.0
                }
                // The clock is advanced only while still shooting, so the reset to 0 just above is
                // kept.
                if (npcGameState.isShootingInProgress) {
                    animComposer.time = animComposer.time + tpf
                }
            }
        }
    }

    /**
     * Adds nothing to the base cleanup.
     */
    override fun cleanEmitter() {
        super.cleanEmitter()
    }

    fun isSuryaFirstThrowInProgress(): Boolean {
        return multiThrowControlMap[defaultNPCThrowableWeaponType]!!.multiThrowControlList[0].isThrowInProgress
    }

    fun setSuryaThrowProgress(throwIndex: Int, inProgress: Boolean) {
        // Indices of 2 or more are ignored.
        if (throwIndex < 2) {
            multiThrowControlMap[defaultNPCThrowableWeaponType]!!.multiThrowControlList[throwIndex].isThrowInProgress = inProgress
        }
    }

    fun isSuryaSecondThrowInProgress(): Boolean {
        return multiThrowControlMap[defaultNPCThrowableWeaponType]!!.multiThrowControlList[1].isThrowInProgress
    }

    /**
     * Ignores its argument and always returns true.
     */
    override fun throwableShootIsVFXNeededHelper(isVFXNeeded: Boolean): Boolean {
        return true
    }
}
