/*
 * Drives an enemy buffalo soldier whose only attack is throwing its weapon, with the throw
 * animation stepped by hand each frame. shoot sends NPCTHROW requests to throwableShoot and clears
 * isShootingInProgress for any other shoot type. throwableShoot works across repeated per-frame
 * calls. The first call loads the throw clip frozen at speed 0, picks one of two variants at
 * random, and stops the NPC in place. Later calls advance the clip time by tpf, fire the throw
 * once at the variant's release point, and then hand back to a stand or mount animation.
 * randomThrowType, animEndLength and npcThrowHasBeenCalled carry this state between frames.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC

import com.jme3.anim.AnimComposer
import com.jme3.asset.AssetManager
import com.jme3.asset.MaterialKey
import com.jme3.audio.AudioSource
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import kotlin.random.Random

class YamaBuffaloNPC(
    assetManager: AssetManager,
    rootNode: Node
) : NPCAbstract(assetManager, rootNode) {

    companion object {
        /**
         * Given to the single-particle emitter built in initializeNPCData.
         */
        val YamaBuffaloArmyNPCEmitterName = "YamaBuffaloArmyNPCEmitterName"
    }

    override val holderNode: Node
    override val npcAssetAddress: String
    /**
     * Built on first access with radius 0.85, height 3.2 and mass 100, in BetterCharacterControl's
     * constructor order.
     */
    override val walkControl: BetterCharacterControl by lazy { BetterCharacterControl(0.85f, 3.2f, 100f) }
    override var attachmentBoneName: String
        protected set
    override var commonNPCAndWeaponMaterial: Material
    override val npcGameState: NPCGameState
    override val defaultNPCWeaponType: WeaponType
    override val defaultNPCWeaponAssetName: String
    override val defaultNPCThrowableWeaponType: WeaponType

    /**
     * Set again at the start of each throw. true selects the long variant and false the short one;
     * it decides the release fraction and the end time.
     */
    var randomThrowType = false

    override val throwTimeFactor: Float
    /**
     * Release point for the long variant, as a fraction of the clip length; the short variant uses
     * throwTimeFactor.
     */
    val throwTimeFactor2: Float

    override val initialNPCAbstractThrowAlignment: Quaternion

    init {
        npcAssetAddress = "Models/Yama Lok/LevelNpc/YamaBuffaloArmy.j3o"
        holderNode = Node("YamaBuffaloArmyNPCHolder")
        attachmentBoneName = "weapon.R"
        // Uses the cached material when present and loads it from disk only on a cache miss.
        commonNPCAndWeaponMaterial = assetManager.getFromCache(
            MaterialKey("Materials/Generated/Yama Lok/YamaBuffaloArmy.j3m"))
                    ?: assetManager.loadMaterial("Materials/Generated/Yama Lok/YamaBuffaloArmy.j3m")
        npcGameState = NPCGameState(MAX_HEALTH = 700F, healthImpactOnHit = 80F, damageInflictedOnHit = 250F)

        defaultNPCWeaponType = WeaponType.YAMABUFFALOWEAPON
        defaultNPCWeaponAssetName = "Models/Yama Lok/LevelNpc/YamaBuffaloArmyWeapon.j3o"
        defaultNPCThrowableWeaponType = WeaponType.YAMABUFFALOWEAPON
        throwTimeFactor = 0.22f
        throwTimeFactor2 = 0.77f

        // A 90-degree turn about the X axis.
        initialNPCAbstractThrowAlignment = Quaternion().fromAngleAxis(FastMath.HALF_PI, Vector3f.UNIT_X)
    }

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {
        // Assigned before the super call, so the emitter already exists while the base
        // initialization runs.
        emitter = ParticleEmitter(YamaBuffaloArmyNPCEmitterName, ParticleMesh.Type.Triangle, 1)
        super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap)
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
        throwCallTimeFactor: Float) {

        when (npcShootType) {
            ShootType.NPCTHROW -> {
                // The clip name is the literal "ThrowAttack", and this class's own throwTimeFactor
                // is passed, not the incoming name and factor.
                throwableShoot(appMain, weaponType, animComposer, direction,
                               tpf, "ThrowAttack", standAnimName,true,
                               initialThrowAlignment, throwTimeFactor)
            }
            else -> { npcGameState.isShootingInProgress = false }
        }
    }

    /**
     * Clip time in seconds at which the current throw ends. Only the setup branch of
     * throwableShoot assigns it.
     */
    var animEndLength: Double = 0.0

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
        appMain?.let {
            // Setup branch. Once the throw clip is the current action, later frames skip to the
            // else branch until the throw fires or the clip changes.
            if(!npcThrowHasBeenCalled && animComposer.currentAction != animComposer.action(throwAttackAnimName)) {

                animComposer.setCurrentAction(throwAttackAnimName)
                // Freezes the composer's own playback; time moves only through the tpf step at the
                // bottom of the else branch.
                animComposer.currentAction.speed = 0.0

                // The throw animation is stepped manually; pick either the long or the short variant of the clip
                randomThrowType = Random.nextBoolean()
                if (randomThrowType) {
                    // Example for a 2.0 s clip: the long variant starts at 0.385 s, releases at
                    // 0.77 × 2.0 = 1.54 s, and ends at 1.88 s. The short variant starts at 0,
                    // releases at 0.22 × 2.0 = 0.44 s, and ends at 0.74 s. The start offset is in
                    // seconds, not a fraction.
                    animComposer.time = 0.385
                    animEndLength = animComposer.currentAction.length * 0.94f
                } else {
                    animComposer.time = 0.0
                    animEndLength = animComposer.currentAction.length * 0.37f
                }

                npcFootStepSound.let { if(it.status != AudioSource.Status.Stopped) it.stop() }
                // A zero walk vector halts movement, while the view direction turns the NPC toward
                // the target.
                walkControl.setWalkDirection(Vector3f(0f, 0f, 0f))
                walkControl.setViewDirection(direction)
            } else {
                if(randomThrowType) {
                    // Fires at most once per throw, because npcThrowHasBeenCalled is set right
                    // after the hit test.
                    if(!npcThrowHasBeenCalled &&
                            animComposer.time >= (throwTimeFactor2 * animComposer.currentAction.length)) {
                        getCollisionDataForNpcOnShoot(
                            weaponType = weaponType,
                            direction = direction,
                            isVFXNeeded = true,
                            appMain = it,
                            detectTerrainToo = true,
                            initialThrowAlignment = initialThrowAlignment)
                        npcThrowHasBeenCalled = true
                        // Places the throw sound at the NPC's current position and facing before
                        // it plays.
                        npcVfxThrowSound.setLocalTranslation(holderNode.localTranslation)
                        npcVfxThrowSound.setLocalRotation(holderNode.localRotation)
                        // Avoids restarting a sound that is already playing.
                        if (npcVfxThrowSound.status != AudioSource.Status.Playing) {
                            npcVfxThrowSound.play()
                        }
                    }
                } else {
                    // Same release logic as the long variant, but with throwTimeFactor as the
                    // threshold.
                    if(!npcThrowHasBeenCalled &&
                        animComposer.time >= (throwTimeFactor * animComposer.currentAction.length)) {
                        getCollisionDataForNpcOnShoot(
                            weaponType = weaponType,
                            direction = direction,
                            isVFXNeeded = true,
                            appMain = it,
                            detectTerrainToo = true,
                            initialThrowAlignment = initialThrowAlignment)
                        npcThrowHasBeenCalled = true
                        npcVfxThrowSound.setLocalTranslation(holderNode.localTranslation)
                        npcVfxThrowSound.setLocalRotation(holderNode.localRotation)
                        if (npcVfxThrowSound.status != AudioSource.Status.Playing) {
                            npcVfxThrowSound.play()
                        }
                    }
                }

                // Checked on every frame of both variants. Time can overshoot animEndLength by up
                // to one tpf.
                if(animComposer.time >= animEndLength){
                    animComposer.currentAction.speed = 1.0
                    // The mount animation is used only when the NPC is mounted and the clip
                    // exists. For HORSE or AIRAAVAT the mount animation plays; for any other mount
                    // type the throw clip stays current at normal speed. If the NPC is unmounted
                    // or the clip is missing, the stand animation is used.
                    if (npcGameState.isMounted &&
                        animComposer.animClipsNames.contains(mountAnimationName)) {
                        val mountAbstract = mountControl?.mountNPCAbstract
                        mountAbstract?.mountType?.let { mountType: MountNPCAbstract.MountType ->
                            if (mountType == MountNPCAbstract.MountType.HORSE ||
                                mountType == MountNPCAbstract.MountType.AIRAAVAT) {
                                animComposer.setCurrentAction(mountAnimationName)
                            }
                        }
                    } else { animComposer.setCurrentAction(standAnimName) }

                    // Clearing the flag stops the manual time step below, and also ends the throw
                    // for the caller.
                    npcGameState.isShootingInProgress = false
                    // Resets the clip time to 0 for the animation just selected.
                    animComposer.time = 0.0
                }

                // The only way time advances while speed is 0. If isShootingInProgress is false,
                // the clip stays frozen at its current time.
                if(npcGameState.isShootingInProgress) animComposer.time += tpf
            }
        }
    }
}
