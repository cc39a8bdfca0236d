/*
 * Defines the Indra Deva boss: its model, weapon and material paths, physics body, health numbers
 * and a second particle emitter, plus a throw attack that fires two projectiles per animation.
 * shoot sends every throw-like shoot type to throwableShoot and the shockwave type to the
 * inherited shockwave routine. throwableShoot is meant to be called once per frame: the first call
 * starts the throw clip frozen at speed zero, and later calls push its time forward by tpf, firing
 * throw slot 0 and then slot 1 at fixed shares of the clip before returning to the stand or mount
 * pose. The per-slot progress flags live in the MultiThrowControl stored in multiThrowControlMap
 * under the throwable weapon type.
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.MultiThrowControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.walkDirection
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlin.random.Random

class IndraDeva(assetManager: AssetManager, rootNode: Node,):BossAndGuardNPCAbstract(assetManager, rootNode){

    companion object{
        const val IndraDevaEmitterName = "IndraDevaEmitterName"
        const val IndraDevaSecondEmitterName = "IndraDevaSecondEmmiterName"
    }

    var emitter2: ParticleEmitter? = null
    override val holderNode: Node = Node("IndraDevaHolder")
    override val npcAssetAddress: String = "Models/Swarga Lok/IndraLok/LevelNpc/IndraDeva.j3o"
    /**
     * Built on first access; under jME's BetterCharacterControl constructor the body has radius
     * 0.8, height 3.25 and mass 110.
     */
    override val walkControl: BetterCharacterControl by lazy {
        BetterCharacterControl(0.8f, 3.25f, 110f)
    }
    override var attachmentBoneName: String = "weapon.R"
        protected set
    /**
     * Takes the material from the asset cache when it is there, and otherwise loads it from the
     * same path.
     */
    override var commonNPCAndWeaponMaterial: Material =
        assetManager.getFromCache(MaterialKey("Materials/Generated/Swarga Lok/Indra Lok/IndraDeva.j3m")) as Material?
            ?: assetManager.loadMaterial("Materials/Generated/Swarga Lok/Indra Lok/IndraDeva.j3m")

    override val npcGameState: NPCGameState = NPCGameState(MAX_HEALTH = 14000f, healthImpactOnHit = 50f, damageInflictedOnHit = 750f)

    override val isDeva: Boolean
        get() = true
    /**
     * Starts empty; the throw-progress helpers below need an entry for
     * defaultNPCThrowableWeaponType holding at least two controls, or their !! throws.
     */
    override val multiThrowControlMap: MutableMap<WeaponType, MultiThrowControl> = mutableMapOf()
    override val defaultNPCWeaponType: WeaponType
        get() = WeaponType.INDRADEVAWEAPON
    override val defaultNPCWeaponAssetName: String
       get() = "Models/Swarga Lok/IndraLok/LevelNpc/IndraDevaWeapon.j3o"

    override val defaultNPCThrowableWeaponType: WeaponType
        get() = WeaponType.INDRADEVAWEAPON

    override val leftRightShockwaveAnimLengthFactor: Float
        get() = 0.56f

    /**
     * The first throw fires once the clip time reaches 23% of the clip length.
     */
    override val throwTimeFactor: Float
        get() = 0.23f
    /**
     * Second throw point at 77% of the clip length; with a 2 s clip the two throws fire at 0.46 s
     * and 1.54 s.
     */
    val throwTimeFactor2 = 0.77f
    override val initialNPCAbstractThrowAlignment: Quaternion = Quaternion()

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {

        // Both emitters are created before the base initialization runs, and emitter2 is
        // configured only after it returns, with the same render manager, root node and material
        // map.
        emitter = ParticleEmitter(IndraDevaEmitterName, ParticleMesh.Type.Triangle, 1)
        emitter2 = ParticleEmitter(IndraDevaSecondEmitterName, ParticleMesh.Type.Triangle, 1)
        super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap)
        configureEmitter(emitter2!!, renderManager, rootNode, materialMap)
    }
    override fun shoot(
        appMain:LegendsOfRaavana?,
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

    ){
        // The NPC stays marked busy for the whole attack; throwableShoot clears the flag when the
        // clip ends.
        if(!npcGameState.isShootingInProgress){
            npcGameState.isShootingInProgress = true
        }

        when(npcShootType){

            // All three throw-like types fire the throwable weapon type rather than the weaponType
            // argument.
            ShootType.SimpleShoot,
            ShootType.VFXShoot,
            ShootType.NPCTHROW ->{

                throwableShoot(
                    appMain,
                    defaultNPCThrowableWeaponType,
                    animComposer,
                    direction,
                    tpf,
                    throwAttackAnimName,
                    initialThrowAlignment = initialThrowAlignment
                )
            }

            // The shockwave plays the fixed clip name ShockwaveAttack, not
            // shockWaveSpecialAttackAnimName.
            ShootType.ShockwaveSpecialShoot -> {
                shockWaveOrSpecialShoot(
                    appMain,
                    defaultNPCWeaponType,
                    animComposer,
                    direction,
                    tpf,
                    shockwaveShootAnimName = "ShockwaveAttack",
                    standAnimName = standAnimName,
                    shockwaveEmitter = shockwaveEmitter
                )
            }

            else -> { npcGameState.isShootingInProgress = false }
        }
    }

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
        // Without the app object nothing happens, not even starting the clip.
        if(appMain != null){

            // The throw flags keep the attack running even after the current action has moved away
            // from the throw clip.
            if(animComposer.currentAction == animComposer.action(throwAttackAnimName)
                || isIndraFirstThrowInProgress() || isIndraSecondThrowInProgress()){

                // Because of the else-if, at most one throw fires per call; slot 0 is marked in
                // progress right after firing, so it cannot fire twice.
                if(!isIndraFirstThrowInProgress()
                    && animComposer.time >= throwTimeFactor*animComposer.currentAction.length){

                    getCollisionDataForNpcMultiShoot(weaponType,direction,true,appMain,true,initialThrowAlignment,0)
                    npcThrowHasBeenCalled = true
                    setIndraThrowProgress(0,true)
                }
                else if(!isIndraSecondThrowInProgress()
                    && animComposer.time >= throwTimeFactor2*animComposer.currentAction.length){
                    // The second throw is turned slightly left or right around the vertical axis
                    val rotationValue = if(Random.nextBoolean()) -1.4f else 1.4f
                    // Quaternion.mult returns a new vector, so the caller's direction stays
                    // unchanged while the second throw gets its offset copy.
                    getCollisionDataForNpcMultiShoot(
                        weaponType,
                        Quaternion().fromAngleAxis(rotationValue*FastMath.DEG_TO_RAD,Vector3f.UNIT_Y).mult(direction),
                        true,
                        appMain,true,
                        initialThrowAlignment,
                        1
                    )
                    npcThrowHasBeenCalled = true
                    setIndraThrowProgress(1,true)
                }
                // At 94% of the clip the attack ends: speed returns to 1, the pose switches, the
                // shooting flag clears and time resets to 0; with a 2 s clip this happens at 1.88
                // s.
                if(animComposer.time >= 0.94f*animComposer.currentAction.length){
                    animComposer.currentAction.setSpeed(1.0)
                    // When mounted with the mount clip present, only an AIRAAVAT mount switches to
                    // the mount clip, and other mounts keep the current action; the stand clip is
                    // used when not mounted or when the mount clip is missing.
                    if(npcGameState.isMounted && animComposer.animClipsNames.contains(mountAnimationName)){
                        if(mountControl?.mountNPCAbstract?.mountType == MountNPCAbstract.MountType.AIRAAVAT){
                            animComposer.setCurrentAction(mountAnimationName)
                        }
                    }
                    else{
                        animComposer.setCurrentAction(standAnimName)
                    }
                    npcGameState.isShootingInProgress = false
                    animComposer.time = 0.0
                }
                // Time is moved by hand because the clip runs at speed 0; it stops once the attack
                // has ended in this call.
                if(npcGameState.isShootingInProgress){
                    animComposer.time += tpf
                }
            }else{
                // First call: start the throw clip frozen at speed 0 so only the tpf steps above
                // move its time, stop walking and face the target direction.
                animComposer.setCurrentAction(throwAttackAnimName)
                animComposer.currentAction.speed = 0.0
                walkControl.walkDirection = Vector3f(0f,0f,0f)
                walkControl.viewDirection = direction
            }

        }

    }

    /**
     * Clears the second emitter the same way after the base cleanup; a later initializeNPCData
     * creates a new one.
     */
    override fun cleanEmitter() {
        super.cleanEmitter()
        emitter2?.killAllParticles()
        emitter2?.isEnabled = false
        emitter2 = null
    }

    /**
     * Reads the flag of slot 0; the !! throws if no MultiThrowControl is stored for the throwable
     * weapon type.
     */
    fun isIndraFirstThrowInProgress():Boolean{
        return multiThrowControlMap[defaultNPCThrowableWeaponType]!!.multiThrowControlList[0].isThrowInProgress
    }
    fun isIndraSecondThrowInProgress():Boolean{
        return multiThrowControlMap[defaultNPCThrowableWeaponType]!!.multiThrowControlList[1].isThrowInProgress
    }
    /**
     * Indices 2 and above are ignored, matching the two throws this boss makes.
     */
    fun setIndraThrowProgress(throwIndex: Int, throwStatus: Boolean){
        if(throwIndex<2){
            multiThrowControlMap[defaultNPCThrowableWeaponType]!!.multiThrowControlList[throwIndex].isThrowInProgress = throwStatus
        }
    }

}
