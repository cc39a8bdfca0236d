/*
 * Configures the Kaarta Veerya Arjuna boss on top of BossAndGuardNPCAbstract: it supplies the
 * model and weapon asset paths, the capsule physics, a shared material, health numbers and weapon
 * types, and leaves animation and physics work to the base class. Initialization builds this NPC's
 * own particle emitter and then hands off to the base setup. Each shoot request marks shooting as
 * in progress and routes to either the two-chakra throw or the shockwave attack. The progress of
 * both chakra throws is kept in the MultiThrowControl list stored under the chakra weapon type,
 * which the helpers at the end read and write.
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

class HaihyasKartaVeeryaArjunaNPC(
    assetManager: AssetManager,
    rootNode: Node) : BossAndGuardNPCAbstract(assetManager, rootNode){
    override val holderNode: Node = Node("HaihayasKartaVeeryaArjunaNPCHolder")
    override val npcAssetAddress: String
        get() = "Models/Haihayas/LevelNpc/HaihayasKaartaVeeryaArjuna.j3o"
    /**
     * The capsule has radius 0.78, height 3.35 and mass 150, and is built only on first access.
     */
    override val walkControl: BetterCharacterControl by lazy {
        BetterCharacterControl(0.78f, 3.35f, 150f)
    }
    override var attachmentBoneName = "weapon.R"
    /**
     * Reuses the material already in the asset cache when there is one and loads it from disk only
     * on a cache miss, so the NPC and its weapon share one material instance.
     */
    override var commonNPCAndWeaponMaterial = assetManager.getFromCache(
        MaterialKey("Materials/Generated/Haihayas/KaartaVeeryaArjuna.j3m"))
        ?: assetManager.loadMaterial("Materials/Generated/Haihayas/KaartaVeeryaArjuna.j3m")

    /**
     * With 9500 max health and 60 lost per hit, about 159 hits bring it down (9500 / 60 ≈ 158.3).
     */
    override val npcGameState: NPCGameState = NPCGameState(
        MAX_HEALTH = 9500f,
        healthImpactOnHit = 60f,
        damageInflictedOnHit = 900f,
    )
    companion object{
        // Lives in the companion so the emitter name is the same for every instance and can be
        // used without one.
        val haihayasKartaVeeryaArjunaEmitterName = "HaihayasKartaVeeryaArjunaEmitter"
    }
    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>) {

        // Built before the base initialization runs, so the emitter already exists when that code
        // executes; the final argument limits it to one triangle particle.
        emitter = ParticleEmitter(
            haihayasKartaVeeryaArjunaEmitterName,
            ParticleMesh.Type.Triangle, 1)

        super.initializeNPCData(
            renderManager,
            bulletAppState,
            currWeaponNode,
            currWeaponType,
            currWeaponBone,
            materialMap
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
        // The flag stays set until the chosen attack path or some other code clears it.
        if(!npcGameState.isShootingInProgress)
            npcGameState.isShootingInProgress = true
        when (npcShootType) {
            ShootType.NPCTHROW -> {
                // Arguments not named here, such as standAnimName, isVFXNeeded and
                // throwCallTimeFactor, take the defaults declared in the base signature.
                throwableShoot(
                    appMain = appMain,
                    weaponType = defaultNPCThrowableWeaponType,
                    animComposer = animComposer,
                    direction = direction,
                    tpf = tpf,
                    throwAttackAnimName = throwAttackAnimName,
                    initialThrowAlignment = initialThrowAlignment
                )
            }
            ShootType.ShockwaveSpecialShoot -> {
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
                // Shoot types other than these two do nothing except clear the flag, so the NPC is
                // never left marked as shooting.
                npcGameState.isShootingInProgress = false
            }
        }
    }
    override val defaultNPCWeaponType: WeaponType = WeaponType.HAIHAYASARJUNAWEAPON
    override val defaultNPCWeaponAssetName: String = "Models/Haihayas/LevelNpc/HaihayasArjunaChakraSword.j3o"
    override val defaultNPCThrowableWeaponType: WeaponType = WeaponType.HAIHAYASARJUNACHAKRA
    override val multiThrowControlMap: MutableMap<WeaponType, MultiThrowControl> = mutableMapOf()
    override val leftRightShockwaveAnimLengthFactor: Float = 0.82f
    /**
     * Passed as the first time factor of the double throw, with throwTimeFactor2 as the second.
     */
    override val throwTimeFactor = 0.31f
    val throwTimeFactor2 = 0.79f
    // Always throws two chakras using the "ThrowAttack" animation, ignoring the passed anim name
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
        // Both the incoming alignment and throwCallTimeFactor are replaced here by this class's
        // own alignment and its two time factors, and VFX is switched off.
        doubleThrowShoot(
            appMain,
            animComposer,
            weaponType,
            direction,
            tpf,
            "ThrowAttack",
            standAnimName,
            false,
            initialNPCAbstractThrowAlignment,
            throwTimeFactor,
            throwTimeFactor2,
            2.0f
        )
    }
    // 18 degrees around X, -30 degrees around Z
    override val initialNPCAbstractThrowAlignment = Quaternion()
        .fromAngleAxis(0.31415927f, Vector3f.UNIT_X)
        .mult(Quaternion().fromAngleAxis(-0.5235988f, Vector3f.UNIT_Z))
    // 18 degrees around X, 30 degrees around Z
    val initialNPCAbstractThrowAlignment2 = Quaternion()
        .fromAngleAxis(0.31415927f, Vector3f.UNIT_X)
        .mult(Quaternion().fromAngleAxis(0.5235988f, Vector3f.UNIT_Z))

    /**
     * Throws a NullPointerException if no MultiThrowControl has been stored for the chakra type
     * yet, because the map starts out empty.
     */
    fun isArjunaChakraFirstThrowInProgress(): Boolean =
        multiThrowControlMap[defaultNPCThrowableWeaponType]!!.multiThrowControlList[0].isThrowInProgress
    fun setArjunaChakraThrowProgress(throwIndex: Int, inProgress: Boolean){
        // Only indexes 0 and 1 are written; larger indexes are ignored without any error.
        if(throwIndex < 2)
            multiThrowControlMap[defaultNPCThrowableWeaponType]!!.multiThrowControlList[throwIndex].isThrowInProgress = inProgress
    }
    /**
     * Has the same precondition as the first-throw check, and it also needs a second entry in the
     * control list.
     */
    fun isArjunaChakraSecondThrowInProgress(): Boolean =
        multiThrowControlMap[defaultNPCThrowableWeaponType]!!.multiThrowControlList[1].isThrowInProgress
}
