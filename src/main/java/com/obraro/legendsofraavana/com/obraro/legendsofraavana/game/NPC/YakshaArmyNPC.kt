/*
 * Defines a Yaksha army NPC that attacks only by throwing its weapon. It gives the NPCAbstract
 * base its model path, physics capsule, shared material, health and damage numbers and weapon
 * assets, then overrides the attack. shoot passes only NPCTHROW requests on to onlyThrowableShoot.
 * throwableShoot is meant to be called once per frame. Its first pass freezes the throw clip and
 * picks one of two variants at random. Later passes move the clip time forward by tpf, fire the
 * hit check and sound once at the chosen fraction, and at animEndLength restore the stand or mount
 * clip. The fields randomThrowType and animEndLength carry this state from one frame to the next.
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.walkDirection
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import kotlin.random.Random

class YakshaArmyNPC(assetManager: AssetManager, rootNode: Node): NPCAbstract(assetManager, rootNode) {

    override val holderNode: Node = Node("YakshaArmyNPCHolder")

    override val npcAssetAddress: String = "Models/Yaksha Kingdom/LevelNpc/YakshaArmy.j3o"

    /**
     * Created on first access: a capsule of radius 0.78 and height 3.35 with mass 150, which the
     * throw code uses to stop the NPC and turn it toward the target.
     */
    override val walkControl by lazy { BetterCharacterControl(0.78f, 3.35f, 150f) }

    override var attachmentBoneName: String = "weapon.R"
        protected set

    override var commonNPCAndWeaponMaterial: Material
    init{
        // Looks for the material in the asset cache first. A miss casts to null and falls through
        // to loading it from the file, so every instance ends up with a Material for both the body
        // and the weapon.
        commonNPCAndWeaponMaterial = assetManager.getFromCache(MaterialKey("Materials/Generated/Yaksha Kingdom/YakshaArmy.j3m")) as Material?
            ?: assetManager.loadMaterial("Materials/Generated/Yaksha Kingdom/YakshaArmy.j3m")
    }

    /**
     * 650 maximum health, 40 lost per hit received and 200 dealt per hit.
     */
    override val npcGameState: NPCGameState = NPCGameState(MAX_HEALTH = 650f, healthImpactOnHit = 40f, damageInflictedOnHit = 200f)

    override val defaultNPCWeaponType: WeaponType = WeaponType.YAKSHAARMYWEAPON

    override val defaultNPCWeaponAssetName: String = "Models/Yaksha Kingdom/LevelNpc/YakshaArmyDanda.j3o"

    /**
     * The throwable weapon uses the same type as the held weapon.
     */
    override val defaultNPCThrowableWeaponType: WeaponType = WeaponType.YAKSHAARMYWEAPON

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode: Node?,
        currWeaponType: WeaponType?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>
    ) {

        // The emitter is built with room for a single triangle particle, and it is assigned before
        // the base initialisation runs.
        emitter = ParticleEmitter(YakshaArmyNPCEmitterName, ParticleMesh.Type.Triangle, 1)

        super.initializeNPCData(
            renderManager = renderManager,
            bulletAppState = bulletAppState,
            currWeaponNode = currWeaponNode,
            currWeaponType = currWeaponType,
            currWeaponBone = currWeaponBone,
            materialMap = materialMap
        )

        // Caps the throw sound's audible distance at 250 units once the base initialisation has
        // returned.
        npcVfxThrowSound.setMaxDistance(250f)
    }

    override fun shoot(
        appMain: LegendsOfRaavana?, weaponType: WeaponType,
        animComposer: AnimComposer, direction: Vector3f, tpf: Float, npcShootType: ShootType,
        shootVFXAnimName: String, LRShootAnimName: String, throwAttackAnimName: String,
        shockWaveSpecialAttackAnimName: String, shockwaveEmitter: ParticleEmitter?,
        standAnimName: String, initialThrowAlignment: Quaternion?, throwCallTimeFactor: Float
    ) {
            // Any request other than NPCTHROW clears isShootingInProgress at once, with no
            // animation, so this NPC never carries out other attack types.
            when (npcShootType) {
                ShootType.NPCTHROW -> {
                    onlyThrowableShoot(
                        appMain = appMain,
                        weaponType = weaponType,
                        animComposer = animComposer,
                        direction = direction,
                        tpf = tpf,
                        npcShootType = npcShootType,
                        throwAttackAnimName = throwAttackAnimName,
                        standAnimName = standAnimName,
                        initialThrowAlignment = initialThrowAlignment,
                        throwCallTimeFactor = throwCallTimeFactor
                    )
                }
                else -> npcGameState.isShootingInProgress = false
            }


    }

    protected override fun throwableShoot(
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
            // The setup pass runs only while the throw has not fired and the throw clip is not
            // already the current action. Every later frame goes to the else branch.
            if (!npcThrowHasBeenCalled &&
                animComposer.currentAction != animComposer.action(throwAttackAnimName)) {
                animComposer.setCurrentAction(throwAttackAnimName)
                // Speed 0 stops the clip from playing by itself. Its time is instead moved forward
                // by tpf at the end of this method, so the fire point and end point follow frame
                // time.
                animComposer.currentAction.setSpeed(0.0)

                // -------------- Random throw type --------------
                randomThrowType = Random.nextBoolean()

                // For a clip of length 2.0, the true variant starts at 0.4, fires at 0.77*2 = 1.54
                // and ends at 0.94*2 = 1.88. The false variant starts at 0, fires at 0.22*2 = 0.44
                // and ends at 0.37*2 = 0.74.
                if(randomThrowType){
                    animComposer.time = 0.4
                    animEndLength = animComposer.currentAction.length * 0.94f
                }else{
                    animComposer.time = 0.0
                    animEndLength = animComposer.currentAction.length * 0.37f
                }

                // Stop any footstep sound
                if (npcFootStepSound.status != AudioSource.Status.Stopped) {
                    npcFootStepSound.stop()
                }
                // Zero walk direction stops the capsule in place, and the view direction turns the
                // NPC to face the throw target.
                walkControl.walkDirection = Vector3f(0f, 0f, 0f)
                walkControl.setViewDirection(direction)


            }else{

                // The npcThrowHasBeenCalled guard limits the hit check and sound to one firing per
                // throw, even though this branch runs every frame until the clip ends.
                if(randomThrowType){
                    if (!npcThrowHasBeenCalled &&
                        animComposer.time >= throwTimeFactor2 * animComposer.currentAction.length) {

                        getCollisionDataForNpcOnShoot(
                            weaponType = weaponType, direction = direction, detectTerrainToo = true,
                            appMain = appMain, isVFXNeeded = true,
                            initialThrowAlignment = initialThrowAlignment
                        )

                        npcThrowHasBeenCalled = true

                        val soundNode = npcVfxThrowSound
                        // Places the throw sound at the NPC's current position and rotation so
                        // positional audio comes from the thrower.
                        soundNode.setLocalTranslation(holderNode.getLocalTranslation())
                        soundNode.setLocalRotation(holderNode.getLocalRotation())
                        // Calls play only if the sound is not already playing, so a sound still
                        // going from an earlier throw is not restarted.
                        if (soundNode.status != AudioSource.Status.Playing) {
                            soundNode.play()
                        }
                    }
                }else{
                    if (!npcThrowHasBeenCalled &&
                        animComposer.time >= throwTimeFactor * animComposer.currentAction.length) {

                        getCollisionDataForNpcOnShoot(
                            weaponType = weaponType, direction = direction, detectTerrainToo = true,
                            appMain = appMain, isVFXNeeded = true,
                            initialThrowAlignment = initialThrowAlignment
                        )

                        npcThrowHasBeenCalled = true

                        val soundNode = npcVfxThrowSound
                        soundNode.setLocalTranslation(holderNode.getLocalTranslation())
                        soundNode.setLocalRotation(holderNode.getLocalRotation())
                        if (soundNode.status != AudioSource.Status.Playing) {
                            soundNode.play()
                        }
                    }
                }

                // Once the clip time reaches this variant's end point, normal speed is restored
                // and the NPC leaves the throw clip.
                if (animComposer.time >= animEndLength) {
                    animComposer.currentAction.setSpeed(1.0)
                    val animClipsNames = animComposer.animClipsNames
                    // A mount clip is used only if this model has one. For mount types other than
                    // HORSE and AIRAAVAT nothing is set, so the throw clip stays current at speed
                    // 1.
                    if (npcGameState.isMounted && animClipsNames.contains(mountAnimationName)) {
                        when (mountControl?.mountNPCAbstract?.mountType) {
                            MountNPCAbstract.MountType.HORSE -> animComposer.setCurrentAction(
                                mountAnimationName)

                            MountNPCAbstract.MountType.AIRAAVAT -> animComposer.setCurrentAction(
                                mountAnimationName)

                            else -> Unit // Do nothing
                        }
                    } else {
                        animComposer.setCurrentAction(standAnimName)
                    }
                    npcGameState.isShootingInProgress = false
                    // Resets the time of whichever action is now current to its start.
                    animComposer.time = 0.0
                }

                // isShootingInProgress was cleared above when the clip ended, so time stops
                // advancing after the final frame.
                if (npcGameState.isShootingInProgress) {
                    animComposer.time += tpf
                }
            }
        }

    }

    /**
     * randomThrowType keeps the variant chosen in the setup pass for every later frame of the same
     * throw.
     */
    var randomThrowType = false

    /**
     * animEndLength is the clip time at which the throw ends. It is set from the clip length in
     * the setup pass, and throwTimeFactor2 below is the fire fraction for the true variant.
     */
    var animEndLength = 0.0

    // shoot times
    val throwTimeFactor2 = 0.77f

    /**
     * This is the fire fraction for the false variant, which starts at time 0.
     */
    override val throwTimeFactor: Float = 0.22f

    /**
     * A quarter turn (PI/2) around the X axis.
     */
    override val initialNPCAbstractThrowAlignment: Quaternion = Quaternion().fromAngleAxis(
        FastMath.PI / 2,
        Vector3f.UNIT_X)

    companion object{
        private const val YakshaArmyNPCEmitterName = "YakshaArmyNPCEmitter"

        // Public access to the private emitter name, the same name passed to the emitter in
        // initializeNPCData.
        fun getYakshaArmyNPCEmitterName(): String = YakshaArmyNPCEmitterName
    }
}
