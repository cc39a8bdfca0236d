/*
 * Defines the Varuna Deva boss, which adds a second particle emitter and a per-weapon multi-throw
 * map on top of the boss and guard base. initializeNPCData builds both emitters, lets the base
 * setup run, and then configures the second emitter itself with configureEmitter. shoot sends the
 * three throw-like shoot types to throwableShoot and the shockwave type to
 * shockWaveOrSpecialShoot. throwableShoot is overridden so that every throw becomes a
 * doubleThrowShoot call. The shooting flag in npcGameState is set when shoot starts and is cleared
 * only for unhandled types.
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

class VarunaDeva(assetManager: AssetManager, rootNode: Node) : BossAndGuardNPCAbstract(assetManager,rootNode) {
    companion object{
        val varunaDevaEmitterName = "VarunaDevaEmitterName"
        val varunaDevaSecondEmitterName = "VarunaDevaSecondEmitterName"
    }
    /**
     * Stays null until initializeNPCData assigns it, so code that reads it earlier must handle
     * null.
     */
    var emitter2: ParticleEmitter? = null
    override val holderNode: Node = Node("VarunaDevaHolder")

    override val npcAssetAddress: String = "Models/Swarga Lok/VarunaLok/LevelNpc/VarunaDeva.j3o"

    /**
     * Capsule built on first access, with radius 0.83, height 3.45 and mass 100: taller and
     * lighter than the army NPC's.
     */
    override val walkControl: BetterCharacterControl by lazy {
        BetterCharacterControl(0.83f, 3.45f, 100.0f)
    }

    override var attachmentBoneName: String = "weapon.R"
        protected set

    /**
     * Checks the asset cache first; loadMaterial runs only when getFromCache returns null.
     */
    override var commonNPCAndWeaponMaterial: Material =
        assetManager.getFromCache(MaterialKey("Materials/Generated/Swarga Lok/Varuna Lok/VarunaDeva.j3m")) as Material?
            ?: assetManager.loadMaterial("Materials/Generated/Swarga Lok/Varuna Lok/VarunaDeva.j3m")

    override val npcGameState: NPCGameState = NPCGameState(
        MAX_HEALTH = 11000f,
        healthImpactOnHit = 80f,
        damageInflictedOnHit = 650f,
    )


    override val isDeva: Boolean = true
    /**
     * Starts empty and is keyed by WeaponType.
     */
    override val multiThrowControlMap = mutableMapOf<WeaponType, MultiThrowControl>()

    override val defaultNPCWeaponType: WeaponType = WeaponType.VARUNADEVAWEAPON

    override val defaultNPCWeaponAssetName: String = "Models/Swarga Lok/VarunaLok/LevelNpc/VarunaDevaDanda.j3o"

    /**
     * The same type as defaultNPCWeaponType, so throws and the shockwave both use one weapon type.
     */
    override val defaultNPCThrowableWeaponType: WeaponType = WeaponType.VARUNADEVAWEAPON

    override val leftRightShockwaveAnimLengthFactor: Float = 0.62f

    /**
     * throwTimeFactor and throwTimeFactor2 are passed together, in that order, to
     * doubleThrowShoot.
     */
    override val throwTimeFactor: Float = 0.22f
    val throwTimeFactor2 = 0.77f

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {
        // Both emitters are one-particle triangle emitters; the first is set before super so it
        // exists during the base setup.
        emitter =ParticleEmitter(varunaDevaEmitterName, ParticleMesh.Type.Triangle, 1)
        emitter2 = ParticleEmitter(varunaDevaSecondEmitterName, ParticleMesh.Type.Triangle, 1)
        super.initializeNPCData(
            renderManager,
            bulletAppState,
            currWeaponNode,
            currWeaponType,
            currWeaponBone,
            materialMap
        )

        // Runs after super and gives the second emitter the same render manager, root node and
        // material map; the !! depends on the assignment just above.
        configureEmitter(emitter2!!, renderManager, rootNode, materialMap)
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
        if (!npcGameState.isShootingInProgress) {
            npcGameState.isShootingInProgress = true
        }
        when (npcShootType) {

            // SimpleShoot and VFXShoot are also treated as throws, and the weapon is always
            // defaultNPCThrowableWeaponType, whatever weaponType the caller passed.
            ShootType.NPCTHROW,ShootType.SimpleShoot,ShootType.VFXShoot ->{
                throwableShoot(
                    appMain,
                    defaultNPCThrowableWeaponType,
                    animComposer,
                    direction,
                    tpf,
                    "ThrowAttack",
                    initialThrowAlignment = initialThrowAlignment
                )
            }

            ShootType.ShockwaveSpecialShoot -> {
                // The shockwave uses the default weapon type together with the caller's attack
                // animation, stand animation and emitter.
                shockWaveOrSpecialShoot(
                    appMain,
                    defaultNPCWeaponType,
                    animComposer,
                    direction,
                    tpf,
                    shockWaveSpecialAttackAnimName,
                    standAnimName,
                    shockwaveEmitter
                )
            }
            else -> {
                // Clears the flag raised at the start, because this type starts no attack.
                npcGameState.isShootingInProgress = false
            }

        }
    }

    // Every throw is replaced by a double throw with VFX.
    override fun throwableShoot(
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
        // Ignores the animation name, VFX flag, alignment and time factor it is given. It always
        // plays "ThrowAttack" with VFX on, using the inherited initialNPCAbstractThrowAlignment
        // and this class's two time factors.
        doubleThrowShoot(
            appMain,
            animComposer,
            weaponType,
            direction,
            tpf,
            "ThrowAttack",
            standAnimName,
            true,
            initialNPCAbstractThrowAlignment,
            throwTimeFactor,
            throwTimeFactor2,
            1.4f
        )
    }

    /**
     * Returns true whatever the argument is, which matches the VFX flag forced on in
     * throwableShoot.
     */
    override fun throwableShootIsVFXNeededHelper(isVFXNeeded: Boolean) = true

}
