/*
 * Defines an enemy soldier NPC whose ranged attack is a throw played through one of two paths.
 * shoot() marks shooting as in progress and, for NPC throw requests, picks either the inherited
 * throwableShoot or vfxthrowableShoot based on throwType. vfxthrowableShoot runs once per frame:
 * the first call freezes the throw clip and picks a random variant. Later calls advance clip time
 * by tpf, fire the collision check and sound once at a set fraction of the clip, then restore a
 * standing or mount clip and clear the shooting flag.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC

import com.jme3.anim.AnimComposer
import com.jme3.asset.AssetManager
import com.jme3.asset.MaterialKey
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.audio.AudioSource
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.control.BetterCharacterControl
import com.jme3.effect.ParticleEmitter
import com.jme3.effect.ParticleMesh
import com.jme3.material.Material
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import kotlin.random.Random

class AgniArmyNPC(assetManager: AssetManager, rootNode: Node):
    NPCAbstract(assetManager,rootNode){

    /**
     * When true, shoot() uses the inherited throwableShoot with the ThrowAttack2 clip; when false,
     * the default, it uses vfxthrowableShoot.
     */
    var throwType = false
    /**
     * Chosen at random as each VFX throw starts, and selects which start time, release fraction
     * and end fraction apply.
     */
    var vfxThrowRandomAnim = false

    override val npcAssetAddress =
        "Models/Swarga Lok/AgniLok/LevelNpc/AgniArmy.j3o"

    override var attachmentBoneName: String = "weapon.R"
        protected set

    /**
     * The material is taken from the asset cache when present and loaded only when the cache has
     * none.
     */
    override var commonNPCAndWeaponMaterial: Material =
        assetManager.getFromCache(
            MaterialKey("Materials/Generated/Swarga Lok/Agni Lok/AgniArmy.j3m"))
            ?: assetManager.loadMaterial("Materials/Generated/Swarga Lok/Agni Lok/AgniArmy.j3m")

    override val npcGameState: NPCGameState = NPCGameState(
        MAX_HEALTH = 750f,
        healthImpactOnHit = 80f,
        damageInflictedOnHit = 300f
    )

    override val defaultNPCWeaponType: WeaponType = WeaponType.AGNIARMYDANDA
    override val defaultNPCWeaponAssetName: String = "Models/Swarga Lok/AgniLok/LevelNpc/AgniArmyWeapon.j3o"
    override val defaultNPCThrowableWeaponType: WeaponType = WeaponType.AGNIARMYDANDA

    /**
     * A rotation of 1.5707964 radians, a quarter turn, about the Y axis.
     */
    override val initialNPCAbstractThrowAlignment: Quaternion =
        Quaternion().fromAngleAxis(1.5707964f,Vector3f.UNIT_Y)

    override val throwTimeFactor: Float = .6f
    /**
     * Clip time at which a VFX throw ends; it is overwritten whenever a VFX throw starts.
     */
    var vfxThrowAnimLength: Double = .41
    /**
     * Release fraction for the non-random variant: for a 2.0 s clip the throw fires at 0.44 s and
     * the clip ends at 0.4 × 2.0 = 0.8 s.
     */
    val vfxThrowFactor1 = .22f
    /**
     * Release fraction for the random variant: for a 2.0 s clip that starts at 0.375 s, the throw
     * fires at 1.54 s and the clip ends at 0.94 × 2.0 = 1.88 s.
     */
    val vfxThrowFactor2 = .77f

    /**
     * Built on first access from the companion's sound path.
     */
    override val npcVfxThrowSound: AudioNode by lazy{
        AudioNode(assetManager,agniThrowSoundName,AudioData.DataType.Buffer)
    }

    companion object{
        val AgniArmyNPCEmitterName = "AgniArmyNPCEmitterName"
        val throwAttack2AnimName = "ThrowAttack2"
        const val agniThrowSoundName = "Sounds/AgniShootSound.ogg"
    }

    override val holderNode: Node = Node("AgniArmyHolder")

    /**
     * Radius 0.85, height 3.3 and mass 100; the control is created on first access.
     */
    override val walkControl: BetterCharacterControl by lazy{
        BetterCharacterControl(.85f, 3.3f, 100f)
    }

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {
        // A single-particle emitter is created before the base initialization runs.
        emitter = ParticleEmitter(AgniArmyNPCEmitterName, ParticleMesh.Type.Triangle, 1)
        super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone,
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
        // The flag is set for every shoot type, and the else branch below clears it again, so only
        // NPCTHROW requests start an attack.
        if(!npcGameState.isShootingInProgress){
            npcGameState.isShootingInProgress = true
        }
        when(npcShootType){
            ShootType.NPCTHROW -> {
                if(throwType){
                    throwableShoot(appMain, defaultNPCWeaponType, animComposer, direction, tpf,
                        throwAttack2AnimName, standAnimName, false, initialThrowAlignment, throwTimeFactor)
                } else {
                    vfxthrowableShoot(appMain, weaponType, animComposer, direction, tpf, "ThrowAttack",
                        standAnimName, true, initialThrowAlignment, vfxThrowFactor1)
                }
            }
            else -> npcGameState.isShootingInProgress = false
        }
    }

    /**
     * Must be called every frame while isShootingInProgress is true, because clip time advances
     * only inside this method.
     */
    fun vfxthrowableShoot(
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
        if(appMain != null){
            // Start phase: it runs when the throw has not fired yet and the throw clip is not
            // already current.
            if(!npcThrowHasBeenCalled &&
                animComposer.currentAction != animComposer.action(throwAttackAnimName)){
                animComposer.setCurrentAction(throwAttackAnimName)
                // Speed 0 stops automatic playback, and each later call advances the time by tpf
                // instead.
                animComposer.currentAction.speed = 0.0
                //the animation is stepped manually; one of two throw variants is picked at random
                vfxThrowRandomAnim = Random.nextBoolean()
                if(vfxThrowRandomAnim){
                    animComposer.time = 0.375
                    vfxThrowAnimLength = animComposer.currentAction.length * 0.94f
                } else {
                    animComposer.time = 0.0
                    vfxThrowAnimLength = animComposer.currentAction.length * 0.4f
                }
                // Footsteps are stopped and walking halted, so the NPC stands still facing the
                // throw direction.
                val footStepSound = npcFootStepSound
                if(footStepSound.status != AudioSource.Status.Stopped){
                    footStepSound.stop()
                }
                walkControl.setWalkDirection(Vector3f(0f, 0f, 0f))
                walkControl.setViewDirection(direction)
            } else {
                if(vfxThrowRandomAnim){
                    // The release fires once per throw, and npcThrowHasBeenCalled blocks repeats
                    // until it is cleared.
                    if(!npcThrowHasBeenCalled &&
                        animComposer.time >= vfxThrowFactor2 * animComposer.currentAction.length){
                        getCollisionDataForNpcOnShoot(weaponType, direction, true, appMain, true, initialThrowAlignment)
                        npcThrowHasBeenCalled = true
                        val throwSound = npcVfxThrowSound
                        // The sound is placed at the holder node's pose and is not restarted if it
                        // is already playing.
                        throwSound.localTranslation = holderNode.localTranslation
                        throwSound.localRotation = holderNode.localRotation
                        if(throwSound.status != AudioSource.Status.Playing){
                            throwSound.play()
                        }
                    }
                } else if(!npcThrowHasBeenCalled &&
                    animComposer.time >= vfxThrowFactor1 * animComposer.currentAction.length){
                    getCollisionDataForNpcOnShoot(weaponType, direction, true, appMain, true, initialThrowAlignment)
                    npcThrowHasBeenCalled = true
                    val throwSound = npcVfxThrowSound
                    throwSound.localTranslation = holderNode.localTranslation
                    throwSound.localRotation = holderNode.localRotation
                    if(throwSound.status != AudioSource.Status.Playing){
                        throwSound.play()
                    }
                }
                // End phase: playback speed is restored and the next clip is chosen. When mounted
                // with a mount clip, only HORSE or AIRAAVAT switch to it and other mounts keep the
                // throw clip current. An unmounted NPC, or one without the mount clip, returns to
                // the stand clip.
                if(animComposer.time >= vfxThrowAnimLength){
                    animComposer.currentAction.speed = 1.0
                    if(npcGameState.isMounted &&
                        animComposer.animClipsNames.contains(mountAnimationName)){
                        val mountType = mountControl?.mountNPCAbstract?.mountType
                        if(mountType != null && (mountType == MountNPCAbstract.MountType.HORSE
                                    || mountType == MountNPCAbstract.MountType.AIRAAVAT)){
                            animComposer.setCurrentAction(mountAnimationName)
                        }
                    } else {
                        animComposer.setCurrentAction(standAnimName)
                    }
                    npcGameState.isShootingInProgress = false
                    // Time is reset so the next throw starts from zero; since the flag was just
                    // cleared, the increment below is skipped on this call.
                    animComposer.time = 0.0
                }
                if(npcGameState.isShootingInProgress){
                    animComposer.time = animComposer.time + tpf
                }
            }
        }
    }

    /**
     * Returns false whatever the argument.
     */
    override fun throwableShootIsVFXNeededHelper(isVFXNeeded: Boolean): Boolean = false
}
