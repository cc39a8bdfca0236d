/*
 * Builds a jMonkeyEngine character from a loaded model: it attaches the model, weapon, particle
 * emitter, physics control and sounds, then runs per-frame attack, marker-to-marker running, hit
 * and death logic through an AnimComposer and a BetterCharacterControl. The shoot methods are
 * frame-stepped state machines. Each call either starts an attack clip paused at speed 0, or
 * advances its time by tpf, fires getCollisionDataForNpcOnShoot once past a set fraction of the
 * clip, and returns to a stand or mount clip near the end. Shared progress lives in npcGameState
 * (shooting, hit, dead, marker and path fields) and in npcThrowHasBeenCalled. Path choice combines
 * findNextPathMarker and heuristicCostForPathfinding, while runNpcBetweenMarkers moves along the
 * chosen segment and warps the character back when it strays. initializeNPCData must run before
 * any animation-based method, since it attaches the model child that animControl and
 * skeletonControl read, and cleanNPCData undoes it.
 */
package com.obraro.legendsofraavana.game.NPC

import com.jme3.anim.AnimComposer
import com.jme3.anim.SkinningControl
import com.jme3.asset.AssetManager
import com.jme3.asset.MaterialKey
import com.jme3.asset.ModelKey
import com.jme3.asset.TextureKey
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.audio.AudioSource.Status
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.control.BetterCharacterControl
import com.jme3.effect.ParticleEmitter
import com.jme3.material.Material
import com.jme3.math.FastMath
import com.jme3.math.Quaternion
import com.jme3.math.Transform
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.renderer.Camera
import com.jme3.renderer.RenderManager
import com.jme3.renderer.queue.RenderQueue
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.control.Control
import com.jme3.texture.Texture
import com.jme3.util.TangentBinormalGenerator
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.MountControlAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.MyBetterCharacterControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.ThrowableControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.KailashaAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.KuberaLankaAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.KuberaNPC
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.data.WeaponDataAndEffects
import com.obraro.legendsofraavana.data.WeaponsParticleEffectsData
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.GameHelper
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.mapOfWeaponAssetToMaterialName
import java.util.Date
import kotlin.math.PI
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * assetManager is used cache-first for models, materials and textures. rootNode must hold Node
 * children named "NPCRootNode" (the parent of holderNode) and "EmitterRootNode" (the parent of the
 * particle emitter).
 */
@Suppress("UNCHECKED_CAST")
abstract class NPCAbstract (protected val assetManager: AssetManager, protected val rootNode: Node) {
    /**
     * Stays null until setWeaponDataAndEffects runs. When it, or its weaponEffects, is null, VFX
     * shooting falls back to a plain throw and configureEmitter does nothing. cleanNPCData sets it
     * back to null for every holder except "playerHolder".
     */
    var currentWeaponDataAndEffect: WeaponDataAndEffects? = null
        protected set
    /**
     * These two fields gate getCollisionDataForNpcOnShoot. A new detection starts when none is
     * running, or when at least 100 ms of epoch time (Date().time) has passed since the last one
     * started.
     */
    var isCollisionDetectionInProgress: Boolean = false
    var _lastCollisionDetectionTime: Long = 0L
    /**
     * Read only for its mount's mountType, to choose between the mount clip and the stand clip.
     * cleanNPCData clears it.
     */
    var mountControl: MountControlAbstract? = null
    /**
     * Applied by initializeHelper to every non-"hitObject" geometry of the model, and set as the
     * weapon data's material.
     */
    abstract var commonNPCAndWeaponMaterial: Material
    /**
     * Names the skeleton bone whose attachments node carries the weapon. setAttachmentNode reads
     * it.
     */
    abstract var attachmentBoneName: String
        protected set
    var arrowBallMaterial: Material? = null
    /**
     * A null emitter makes vfxShootHelper fall back to throwableShoot. A non-null emitter is
     * configured in initializeNPCData and detached by cleanEmitter.
     */
    open var emitter: ParticleEmitter? = null
    /**
     * The weapon model currently attached. It is replaced through
     * setAndAttachCurrentWeaponNodeAndType.
     */
    var currentWeaponNode: Node? = null
        protected set
    /**
     * The bone attachments node that holds currentWeaponNode. setAttachmentNode empties it of all
     * other children.
     */
    var weaponAttachmentNode: Node? = null
        protected set
    /**
     * The SupervisorJob keeps one failed or cancelled collision job from cancelling the scope, so
     * later shots can still launch in it. getCollisionDataForNpcOnShoot cancels its children
     * before each new launch.
     */
    val collisionDetectionScope = CoroutineScope(Dispatchers.Main + SupervisorJob() +
            CoroutineExceptionHandler { _, _ -> } // ignores uncaught coroutine exceptions
    )

    /**
     * Open for subclasses to supply extra materials.
     */
    open val listOfAdditionalMaterials: List<Material>? = null
    var timeSinceLastShoot: Float = 0f


    /**
     * When true, a hit animation starts at a random offset, the same way as for a BOSS character.
     */
    open val isDeva: Boolean = false

    /**
     * Resolved on first access. The cast throws if rootNode has no Node child named "NPCRootNode".
     */
    open val holderParentNode: Node by lazy {
        rootNode.getChild("NPCRootNode") as Node
    }
    /**
     * The character's root in the scene. Its first child is the loaded model, and its name
     * ("playerHolder" or the creeper holder name) switches several branches.
     */
    abstract val holderNode: Node
    /**
     * Moves and turns the character. It is added to holderNode and to the physics space in
     * initializeNPCData.
     */
    abstract val walkControl: BetterCharacterControl
    /**
     * The model path loaded, or cloned from the cache, in initializeNPCData.
     */
    abstract val npcAssetAddress: String
    /**
     * Holds the flags this class reads and writes every frame: shooting, hit, dead, mounted, and
     * marker and path data.
     */
    abstract val npcGameState: NPCGameState

    open val hasHitObjectsAttachments: Boolean = false

    /**
     * Used when shoot or initializeNPCData gets no weapon type.
     */
    open val defaultNPCWeaponType: WeaponType = WeaponType.SIMPLEMACE
    open val defaultNPCThrowableWeaponType: WeaponType = WeaponType.SIMPLEMACE
    open val defaultNPCWeaponAssetName: String = "Models/Kubera Lanka/LevelNpc/KuberaArmyMaceWeapon.j3o"
    /**
     * Passed as the initial projectile rotation when shoot or onlyThrowableShoot is called without
     * one.
     */
    open val initialNPCAbstractThrowAlignment: Quaternion = Quaternion()

    /**
     * Angles in degrees around X, Y and Z. setAttachmentNode multiplies them in that order into
     * one quaternion. For example, (0, 90, 0) turns the weapon 90 degrees about Y.
     */
    open val currentWeaponNodeRotationInDegrees: Array<Float> = arrayOf(0f, 0f, 0f)
    /**
     * X, Y and Z offset of the weapon within its bone attachments node, applied in
     * setAttachmentNode.
     */
    open val currentWeaponNodeLocalTranslation: Array<Float> = arrayOf(0f, 0f, 0f)
    /**
     * Once true, the throw and VFX steps keep advancing even if the current clip changes. It also
     * stops a second collision launch in the same clip.
     */
    var npcThrowHasBeenCalled: Boolean = false
    /**
     * Loaded once, cache-first. It is assigned to geometries named "hitObject" by setNPCMaterial.
     */
    val hitObjectMaterial: Material by lazy {
        assetManager.getFromCache(MaterialKey("Materials/Generated/HitObject.j3m")) as Material?
            ?: assetManager.loadMaterial("Materials/Generated/HitObject.j3m")
    }

    /**
     * The fraction of the VFX clip's length at which the projectile launches. With a 2 s clip it
     * fires at 0.3 s.
     */
    open val vfxAnimTimeFactor: Float = 0.15f
    /**
     * The default fraction of the throw clip before launch. With a 2 s clip it fires at 0.6 s.
     */
    open val throwTimeFactor: Float = 0.3f

    /**
     * Bone names whose attachments node's first child is a hit geometry, collected by
     * getHitObjectAttachmentNodeList.
     */
    open val listOfHitObjectAttachmentBoneName: Array<String>? = null

    /**
     * Played instead of stand or run clips only when mounted on HORSE or AIRAAVAT and the model
     * has a clip by this name.
     */
    open val mountAnimationName: String = "mount"

    /**
     * Set in initializeNPCData. setAttachmentNode and getHitObjectAttachmentNodeList throw if they
     * run earlier.
     */
    lateinit var skeletonControl: SkinningControl

    /**
     * cleanSceneThrowable calls cleanThrowControl on every entry, then empties the map.
     */
    val mapOfCurrentThrowableInScene: MutableMap<String, ThrowableControl> = mutableMapOf()

    /**
     * All AudioNodes here are created lazily from buffered data. Their positional, volume and
     * range settings are applied in initializeNPCData.
     */
    open val npcThrowSound by lazy {
        AudioNode(assetManager, "Sounds/Throw.ogg", AudioData.DataType.Buffer)
    }

    open val npcVfxThrowSound by lazy {
        AudioNode(assetManager, "Sounds/npcVfxShoot.ogg", AudioData.DataType.Buffer)
    }
    open val npcVFXSoundPitch: Float = 1f

    val bossNpcShockwaveSound by lazy {
        AudioNode(assetManager, "Sounds/RaavanShockwave.ogg", AudioData.DataType.Buffer)
    }

    val npcBowThrowSound by lazy {
        AudioNode(assetManager, "Sounds/Arrow.ogg", AudioData.DataType.Buffer)
    }

    /**
     * Set to loop in initializeNPCData. runNpcBetweenMarkers starts it, and the attack and hit
     * paths stop it.
     */
    open val npcFootStepSound by lazy {
        AudioNode(assetManager, "Sounds/FootStep.ogg", AudioData.DataType.Buffer)
    }

    /**
     * Applied as the footstep pitch in initializeNPCData.
     */
    open val npcFootSoundPitch: Float = 1f

    companion object {
        /**
         * Equals 10 degrees expressed in radians.
         */
        val treeCollisionCheckAngleForNPC: Float = 0.17453292f
        val npcHitSoundName = "Sounds/npcOnHit.ogg"
    }

    val npcOnHitSound by lazy {
        AudioNode(assetManager, npcHitSoundName, AudioData.DataType.Buffer)
    }

    val npcOndDeadSound by lazy {
        AudioNode(assetManager, "Sounds/OnDead.ogg", AudioData.DataType.Buffer)
    }

    var npcShockwaveEmitterHasBeenCalled: Boolean = false

    /**
     * Looked up on every access, with no caching. It needs holderNode's first child to be a Node
     * whose first child carries the AnimComposer, so it throws before initializeNPCData attaches
     * the model.
     */
    open val animControl: AnimComposer
        get () {
            val child =  holderNode.getChild(0) as Node //first child is npcNode
            return child.getChild(0).getControl(AnimComposer::class.java)
        }


    /**
     * Must be called every frame while npcGameState.isShootingInProgress is true, because each
     * branch advances only one step per call. The animComposer default is read from animControl at
     * call time. NONE and any unlisted type fall through to simpleLRShoot.
     */
    open fun shoot(appMain: LegendsOfRaavana? = null, weaponType: WeaponType = defaultNPCWeaponType, animComposer: AnimComposer = animControl, direction: Vector3f, tpf: Float, npcShootType: ShootType = ShootType.NONE,
                                shootVFXAnimName: String = "VFXPose", LRShootAnimName: String = "LeftRightAttack", throwAttackAnimName: String = "ThrowAttack", shockWaveSpecialAttackAnimName: String = "ShockwaveAttack", shockwaveEmitter: ParticleEmitter? = null, standAnimName: String = "Stand", initialThrowAlignment: Quaternion? = initialNPCAbstractThrowAlignment, throwCallTimeFactor: Float = throwTimeFactor)
    {
        // Each branch clears this flag when its clip finishes, which ends the caller's shooting
        // loop.
        if (!npcGameState.isShootingInProgress) {
            npcGameState.isShootingInProgress = true
        }
        when (npcShootType) {
            ShootType.SimpleShoot -> simpleLRShoot(appMain, weaponType, animComposer, direction, tpf, LRShootAnimName, standAnimName)
            ShootType.VFXShoot -> shootWithVFX(appMain, weaponType, animComposer, direction, tpf, shootVFXAnimName, throwAttackAnimName, standAnimName, throwCallTimeFactor)
            ShootType.ShockwaveSpecialShoot -> shockWaveOrSpecialShoot(appMain, weaponType, animComposer, direction, tpf, shockWaveSpecialAttackAnimName, standAnimName, shockwaveEmitter)
            ShootType.NPCTHROW -> throwableShoot(appMain, weaponType, animComposer, direction, tpf, throwAttackAnimName, initialThrowAlignment = initialThrowAlignment, throwCallTimeFactor = throwCallTimeFactor)
            else -> simpleLRShoot(appMain, weaponType, animComposer, direction, tpf, LRShootAnimName, standAnimName)
        }
    }

    /**
     * Ignores npcShootType and passes isVFXNeeded = false. With the base
     * throwableShootIsVFXNeededHelper, it therefore always plays the plain throw sound and asks
     * for collision data without VFX.
     */
    fun onlyThrowableShoot( appMain: LegendsOfRaavana? = null, weaponType: WeaponType = defaultNPCWeaponType, animComposer: AnimComposer = animControl, direction: Vector3f, tpf: Float, npcShootType: ShootType = ShootType.NONE,
                                  throwAttackAnimName: String = "ThrowAttack", standAnimName: String = "Stand", initialThrowAlignment: Quaternion? = initialNPCAbstractThrowAlignment, throwCallTimeFactor: Float = throwTimeFactor) {
        throwableShoot(appMain, weaponType, animComposer, direction, tpf, throwAttackAnimName, standAnimName, false, initialThrowAlignment, throwCallTimeFactor)
    }

    //direction is view Direction (intended)
    protected open fun simpleLRShoot(appMain: LegendsOfRaavana? = null, weaponType: WeaponType, animComposer: AnimComposer,direction: Vector3f, tpf: Float, LRShootAnimName: String = "LeftRightAttack", standAnimName: String = "Stand", keepVFXOnWhenGrounded: Boolean = false,
                                     shockwaveEmitter: ParticleEmitter? = null) {
        // The base version finishes the attack in a single call by only clearing the shooting
        // flag. keepVFXOnWhenGrounded and shockwaveEmitter are accepted for overriding versions.
        npcGameState.isShootingInProgress = false
    }



    /**
     * Reuses the left-right path with the shockwave clip name, keepVFXOnWhenGrounded = true and
     * the given emitter.
     */
    protected open fun shockWaveOrSpecialShoot(appMain: LegendsOfRaavana? = null, weaponType: WeaponType,animComposer: AnimComposer, direction: Vector3f, tpf: Float, shockwaveShootAnimName: String = "ShockwaveAttack", standAnimName: String = "Stand", shockwaveEmitter: ParticleEmitter? = null) {
        simpleLRShoot(appMain, weaponType, animComposer, direction, tpf, shockwaveShootAnimName, standAnimName, true, shockwaveEmitter)
    }

    protected open fun shootWithVFX(appMain: LegendsOfRaavana? = null, weaponType: WeaponType, animComposer: AnimComposer, direction: Vector3f, tpf: Float, shootVFXAnimName: String = "VFXPose", throwAttackAnimName: String = "ThrowAttack", standAnimName: String = "Stand", throwCallTimeFactor: Float = throwTimeFactor)
    {
        // With no weapon effects it falls back to a plain throw. It ends on the clip named "Stand"
        // whatever standAnimName is, and uses the throw's default null alignment.
        if (currentWeaponDataAndEffect?.weaponEffects == null) {
            throwableShoot(appMain, weaponType, animComposer, direction, tpf, throwAttackAnimName, "Stand", throwCallTimeFactor = throwCallTimeFactor)
        }
        else {
            vfxShootHelper(appMain, weaponType, animComposer, direction, tpf, shootVFXAnimName, throwAttackAnimName, standAnimName, throwCallTimeFactor)
        }
    }

    /**
     * Three stages across frames: start the VFX clip paused, step its time and launch the
     * projectile at vfxAnimTimeFactor of its length, then return to stand or mount at 96%.
     * manualWeaponDataAndEffects only counts as proof that effects exist; it is not passed on.
     */
    protected open fun vfxShootHelper(appMain: LegendsOfRaavana? = null, weaponType: WeaponType,animComposer: AnimComposer, direction: Vector3f, tpf: Float, shootVFXAnimName: String = "VFXPose", throwAttackAnimName: String = "ThrowAttack", standAnimName: String = "Stand", throwCallTimeFactor: Float = throwTimeFactor, manualWeaponDataAndEffects: WeaponsParticleEffectsData? = null)
    {
        // Without appMain or an emitter it uses the throw path, which itself returns at once when
        // appMain is null.
        if ((appMain == null || emitter == null)) {
            throwableShoot(appMain, weaponType, animComposer, direction, tpf, throwAttackAnimName, standAnimName, initialThrowAlignment = initialNPCAbstractThrowAlignment, throwCallTimeFactor = throwCallTimeFactor)
        }
        else {
            // Entered once the VFX clip is current or the projectile already fired; any other
            // state starts the clip in the else branch.
            if (npcThrowHasBeenCalled || animComposer.currentAction == animComposer.action(shootVFXAnimName)) {
                // Fires once per clip. With a 2 s clip and factor 0.15, the launch happens on the
                // first call where the stepped time reaches 0.3 s.
                if (!npcThrowHasBeenCalled && animComposer.time >= vfxAnimTimeFactor * animComposer.currentAction.length) {
                    if (currentWeaponDataAndEffect?.weaponEffects != null || manualWeaponDataAndEffects != null) {
                        // Asks for VFX collision data and terrain detection, using the throw
                        // alignment default of null.
                        getCollisionDataForNpcOnShoot(weaponType, direction, true, appMain, true)
                        npcThrowHasBeenCalled = true
                        // The character stops and faces the shot direction at the moment of
                        // launch.
                        walkControl.setWalkDirection(Vector3f(0f, 0f, 0f))
                        walkControl.setViewDirection(direction)
                        npcVfxThrowSound.apply {
                            // When mounted, the sound is placed at the model child's world
                            // translation instead of the holder's local translation.
                            localTranslation = if (npcGameState.isMounted) holderNode.getChild(0).worldTranslation else holderNode.localTranslation
                            localRotation = holderNode.localRotation
                            if (status != Status.Playing) {
                                play()
                            }
                        }
                    }
                }
                // Finishes at 96% of the clip. With a 2 s clip that is 1.92 s; the speed is
                // restored, the clip switched, the flag cleared and the time zeroed.
                if (animComposer.time >= 0.96f * animComposer.currentAction.length) {
                    animComposer.currentAction.speed = 1.0
                    // The mount clip is used only when mounted, the clip exists, and the mount is
                    // HORSE or AIRAAVAT. For other mount types the current clip is left as is.
                    if (!npcGameState.isMounted || !animComposer.animClipsNames.contains(mountAnimationName)) {
                        animComposer.setCurrentAction(standAnimName)
                    }
                    else {
                        mountControl?.mountNPCAbstract?.mountType?.apply {
                            if (this == MountNPCAbstract.MountType.HORSE || this == MountNPCAbstract.MountType.AIRAAVAT) {
                                animComposer.setCurrentAction(mountAnimationName)
                            }
                        }
                    }
                    npcGameState.isShootingInProgress = false
                    animComposer.time = 0.0
                }
                // The clip plays at speed 0, so its time moves only by this manual tpf step, which
                // ties progress to one call per frame.
                if (npcGameState.isShootingInProgress) {
                    animComposer.time += tpf
                }
            } else {
                // The clip is set paused, so the following calls step it by hand. Footsteps are
                // stopped for the attack.
                animComposer.setCurrentAction(shootVFXAnimName)
                animComposer.currentAction.speed = 0.0
                npcFootStepSound.apply {
                    if (status != Status.Stopped) {
                        stop()
                    }
                }
            }
        }
    }

    /**
     * Same three-stage flow as vfxShootHelper, but launching at throwCallTimeFactor and finishing
     * at 93% of the clip. isVFXNeeded passes through throwableShootIsVFXNeededHelper before use.
     * With a null appMain it returns at once and leaves the shooting flag untouched.
     */
    protected open fun throwableShoot(appMain: LegendsOfRaavana? = null, weaponType: WeaponType,animComposer: AnimComposer, direction: Vector3f, tpf: Float, throwAttackAnimName: String = "ThrowAttack", standAnimName: String = "Stand", isVFXNeeded: Boolean = false, initialThrowAlignment: Quaternion? = null, throwCallTimeFactor: Float = throwTimeFactor)
    {
        if (appMain == null) return
        if (npcThrowHasBeenCalled || animComposer.currentAction == animComposer.action(throwAttackAnimName)) {
            // Fires once per clip. With factor 0.3 and a 1.5 s clip, the launch happens when the
            // stepped time reaches 0.45 s.
            if (!npcThrowHasBeenCalled && animComposer.time >= throwCallTimeFactor * animComposer.currentAction.length) {
                val isVFXNeededHelperEffect = throwableShootIsVFXNeededHelper(isVFXNeeded)
                getCollisionDataForNpcOnShoot(weaponType, direction, isVFXNeededHelperEffect, appMain, true, initialThrowAlignment)
                npcThrowHasBeenCalled = true
                if (isVFXNeededHelperEffect) {
                    npcVfxThrowSound.apply {
                        localTranslation = if (npcGameState.isMounted) holderNode.getChild(0).worldTranslation else holderNode.localTranslation
                        localRotation = holderNode.localRotation
                        if (status != Status.Playing) {
                            play()
                        }
                    }
                } else {
                    // The plain throw sound always uses the holder's local translation, even when
                    // mounted.
                    npcThrowSound.apply {
                        localTranslation = holderNode.localTranslation
                        localRotation = holderNode.localRotation
                        if (status != Status.Playing) {
                            play()
                        }
                    }
                }

            }
            // Finishes at 93% of the clip. With a 1.5 s clip that is 1.395 s.
            if (animComposer.time >= 0.93f * animComposer.currentAction.length) {
                animComposer.currentAction.speed = 1.0
                if (!npcGameState.isMounted || !animComposer.animClipsNames.contains(mountAnimationName)) {
                    animComposer.setCurrentAction(standAnimName)
                }
                else {
                    mountControl?.mountNPCAbstract?.mountType?.apply {
                        if (this == MountNPCAbstract.MountType.HORSE || this == MountNPCAbstract.MountType.AIRAAVAT) {
                            animComposer.setCurrentAction(mountAnimationName)
                        }
                    }
                }
                npcGameState.isShootingInProgress = false
                animComposer.time = 0.0
            }
            if (npcGameState.isShootingInProgress) {
                animComposer.time += tpf
            }
        } else {
            animComposer.setCurrentAction(throwAttackAnimName)
            animComposer.currentAction.speed = 0.0
            npcFootStepSound.apply {
                if (status != Status.Stopped) {
                    stop()
                }
            }
            // The character stops and turns toward the target while the throw clip winds up, not
            // at launch as in the VFX path.
            walkControl.setWalkDirection(Vector3f(0f, 0f, 0f))
            walkControl.setViewDirection(direction)
        }
    }

    /**
     * Keeps the requested VFX flag only when the current weapon has effects, so an effect-less
     * weapon always gives false.
     */
    open fun throwableShootIsVFXNeededHelper(isVFXNeeded: Boolean): Boolean {
        return (if (currentWeaponDataAndEffect?.weaponEffects == null) false else isVFXNeeded)
    }

    /**
     * A throw that also steps an optional bow AnimComposer in step with the body clip. It always
     * uses throwTimeFactor, finishes at 96%, and returns to standAnimName with no mount handling.
     */
    protected fun bowManThrowableShoot(appMain: LegendsOfRaavana? = null, throwWeaponType: WeaponType = defaultNPCThrowableWeaponType,animComposer: AnimComposer, direction: Vector3f, tpf: Float, throwAttackAnimName: String = "ThrowAttack", standAnimName: String = "Stand", initialThrowAlignment: Quaternion? = null,
                                       bowAnimComposer: AnimComposer? = null,
                                       bowAnimName: String = "BowPullOnly")
    {
        if (appMain != null) {
            if (npcThrowHasBeenCalled || animComposer.currentAction == animComposer.action(throwAttackAnimName)) {
                if (!npcThrowHasBeenCalled && animComposer.time >= throwTimeFactor * animComposer.currentAction.length) {
                    getCollisionDataForNpcOnShoot(throwWeaponType, direction, false, appMain, true, initialThrowAlignment)
                    npcThrowHasBeenCalled = true
                    // The arrow sound follows the same mounted or unmounted position rule as the
                    // VFX sound.
                    npcBowThrowSound.apply {
                        localTranslation = if (npcGameState.isMounted) holderNode.getChild(0).worldTranslation else holderNode.localTranslation
                        localRotation = holderNode.localRotation
                        if (status != Status.Playing) {
                            play()
                        }
                    }
                }
                if (animComposer.time >= 0.96f * animComposer.currentAction.length) {
                    animComposer.currentAction.speed = 1.0
                    animComposer.setCurrentAction(standAnimName)
                    npcGameState.isShootingInProgress = false
                    animComposer.time = 0.0
                    // The bow clip is rewound together with the body clip, so the next shot starts
                    // both from zero.
                    bowAnimComposer?.time = 0.0
                }
                if (npcGameState.isShootingInProgress) {
                    animComposer.time += tpf
                    // With a null bowAnimComposer the ?. assignment skips its right side, so the
                    // !! is reached only when the composer exists.
                    bowAnimComposer?.time = bowAnimComposer!!.time + tpf
                }
            } else {
                animComposer.setCurrentAction(throwAttackAnimName)
                animComposer.currentAction.speed = 0.0
                npcFootStepSound.apply {
                    if (status != Status.Stopped) {
                        stop()
                    }
                }
                walkControl.setWalkDirection(Vector3f(0f, 0f, 0f))
                walkControl.setViewDirection(direction)
                if (bowAnimComposer != null) {
                    // The bow pull clip is set only if not already current, then paused so it is
                    // stepped by hand alongside the body clip.
                    if (bowAnimComposer.currentAction != bowAnimComposer.action(bowAnimName)) {
                        bowAnimComposer.setCurrentAction(bowAnimName)
                    }
                    bowAnimComposer.currentAction.speed = 0.0
                }
            }
        }
    }

    open fun walkNpcBetweenMarkers(currentMarkerPos: Vector3f? = null, nextMarkerPos: Vector3f? = null, intendedDirection: Vector3f? = null, speedFactor: Float, tpf: Float, runAnimName: String = "Run", standAnimName: String = "Stand") {
    }
    /**
     * The direction comes from intendedDirection first. Otherwise it uses the segment direction
     * cached per segment in npcGameState, or, with only nextMarkerPos, the raw vector from the
     * holder to that marker. Arrival within 1.35 units snaps the character onto the marker and
     * clears the segment so a new one can be chosen.
     */
    open fun runNpcBetweenMarkers(appMain: LegendsOfRaavana?, currentMarkerPos: Vector3f? = null, nextMarkerPos: Vector3f? = null, intendedDirection: Vector3f? = null, speedFactor: Float, tpf: Float, runAnimName: String = "Run", standAnimName: String = "Stand") {
        val currentDir = intendedDirection ?: if (currentMarkerPos != null && nextMarkerPos != null) {
            if (npcGameState.currentDir == null) {
                // Computed once per segment. Storing the path length and zeroing the counters here
                // lets hasNPCStrayedFromMarkerPath compare progress against this segment.
                npcGameState.currentDir = nextMarkerPos.subtract(currentMarkerPos).normalize()
                npcGameState.currentPathLength =  nextMarkerPos.distance(currentMarkerPos)
                npcGameState.apply {
                    runTimeSinceLastMarker = 0f
                    accumulatedRunLengthSinceLastMarker = 0f
                }
            }
            npcGameState.currentDir
        } else {
            nextMarkerPos?.subtract(holderNode.localTranslation)
        }
        if (currentDir != null) {
            walkControl.setViewDirection(currentDir)
            // The direction is normalized, then scaled per axis. For a direction (0.6, 0, 0.8) and
            // speedFactor 5 the walk vector is (3, 0, 4), and any vertical part is damped to 15%.
            walkControl.setWalkDirection(currentDir.normalize().mult(speedFactor, 0.15f, speedFactor))
            // The clip is switched only when it differs, so it is not restarted every frame.
            if (animControl.currentAction != animControl.action(runAnimName)) {
                if (!npcGameState.isMounted || !animControl.animClipsNames.contains(mountAnimationName)) {
                    animControl.setCurrentAction(runAnimName)
                }
                else {
                    mountControl?.mountNPCAbstract?.mountType?.apply {
                        if (this == MountNPCAbstract.MountType.AIRAAVAT || this == MountNPCAbstract.MountType.HORSE) {
                            animControl.setCurrentAction(mountAnimationName)
                        }
                    }
                }
            }
            npcFootStepSound.apply {
                localTranslation = holderNode.localTranslation
                localRotation = holderNode.localRotation
                if (status != Status.Playing) {
                    play()
                }
            }
            //check if the NPC has reached the next marker
            if ((if (nextMarkerPos == null) Float.POSITIVE_INFINITY else holderNode.localTranslation.distance(nextMarkerPos)) <= 1.35f) {
                // The marker data is advanced from npcGameState, not from the parameters. The
                // character is then warped exactly onto the reached marker so small drift does not
                // build up over segments.
                npcGameState.currentMarker    = npcGameState.nextMarker
                npcGameState.currentMarkerPos = npcGameState.nextMarkerPos
                walkControl.warp(npcGameState.currentMarkerPos)
                npcGameState.nextMarker    = null
                npcGameState.nextMarkerPos = null
                // Clearing the direction and setting currentPathLength to -1 makes the next call
                // with markers compute a fresh segment.
                npcGameState.currentDir = null
                npcGameState.currentPathLength = -1f
                npcGameState.apply {
                    runTimeSinceLastMarker = 0f
                    accumulatedRunLengthSinceLastMarker = 0f
                }
                walkControl.setWalkDirection(Vector3f(0f, 0f, 0f))
                // When mounted, HORSE and AIRAAVAT switch to the mount clip if the model has one.
                // Other mount types switch to the stand clip.
                if (!npcGameState.isMounted) {
                    if (animControl.currentAction != animControl.action(standAnimName)) {
                        animControl.setCurrentAction(standAnimName)
                    }
                }
                else {
                    mountControl?.mountNPCAbstract?.mountType?.apply {
                        if (this != MountNPCAbstract.MountType.HORSE && this != MountNPCAbstract.MountType.AIRAAVAT) {
                            animControl.setCurrentAction(standAnimName)
                        }
                        else if (animControl.animClipsNames.contains(mountAnimationName)) {
                            animControl.setCurrentAction(mountAnimationName)
                        }
                    }

                }
            } else {
                // The distance run is estimated as speedFactor times tpf. With speed 5 and tpf
                // 0.02 that adds 0.1 per frame.
                npcGameState.runTimeSinceLastMarker += tpf
                npcGameState.accumulatedRunLengthSinceLastMarker += speedFactor * tpf
                isNPCStuck(npcGameState.runTimeSinceLastMarker, npcGameState.currentMarkerPos, npcGameState.nextMarkerPos, holderNode.localTranslation)
                // When the character has strayed, it is warped to the suggested point: either the
                // expected point on the segment or the next marker.
                val (hasNPCStrayedFromMarkerPath, suggestedLocation) = hasNPCStrayedFromMarkerPath(npcGameState.runTimeSinceLastMarker,npcGameState.currentMarkerPos, npcGameState.nextMarkerPos, holderNode.localTranslation)
                if (hasNPCStrayedFromMarkerPath) {
                    walkControl.warp(suggestedLocation)
                }
            }
        } else {
            // With no direction to follow, the run counters are zeroed so stray detection starts
            // fresh later.
            npcGameState.apply {
                runTimeSinceLastMarker = 0f
                accumulatedRunLengthSinceLastMarker = 0f
            }
        }
    }

    /**
     * Returns null when the marker has no entry or no neighbours. With neither player nor intent,
     * it picks a random neighbour. Otherwise it scores neighbours with
     * heuristicCostForPathfinding, tracks a best and a second-best pair, and picks between them at
     * random. Neighbours missing from markersMap are skipped.
     */
    open fun findNextPathMarker(markersMap :Map<Int, Vector3f>, pathConnectivityMap: Map<Int, Array<Int>>, currentMarkerNumber: Int, npcNodeTransforms: Transform, playerLocation: Vector3f? = null, intendedDirection: Vector3f? = null): Int? {
        val possibleMarkers = pathConnectivityMap[currentMarkerNumber] ?: return null
        if (possibleMarkers.isNotEmpty()) {
            var bestAction  = -1 to Float.POSITIVE_INFINITY
            var secondBestAction = -1 to Float.POSITIVE_INFINITY
            return when {
                (playerLocation == null && intendedDirection == null) -> {
                    //Without any local intention we return one of markers at random
                    pathConnectivityMap[currentMarkerNumber]!!.random()
                }
                else -> {
                    //greedy approach
                    pathConnectivityMap[currentMarkerNumber]!!.withIndex().forEach { (index,pathNavigation)->
                        if (markersMap[currentMarkerNumber] != null && markersMap[pathNavigation] != null) {
                            val currentHeurisiticCost = heuristicCostForPathfinding(
                                markersMap[currentMarkerNumber]!!,
                                markersMap[pathNavigation]!!,
                                npcNodeTransforms.translation,
                                intendedDirection,
                                playerLocation
                            )
                            // The first neighbour seeds both pairs. A later neighbour with cost at
                            // or below the best pushes the old best into second place. Only index
                            // 1 can otherwise become the second best.
                            if (index == 0) {
                                bestAction  = pathNavigation    to currentHeurisiticCost
                                secondBestAction   = pathNavigation to currentHeurisiticCost
                            }
                            else {
                                if (currentHeurisiticCost <= bestAction.second) {
                                    secondBestAction = bestAction
                                    bestAction = pathNavigation to currentHeurisiticCost
                                } else if (index == 1) {
                                    secondBestAction = pathNavigation to currentHeurisiticCost
                                }
                            }
                        }
                    }
                    when {
                        // Equal costs, including a single neighbour scored twice, give a coin
                        // flip.
                        secondBestAction.second == bestAction.second -> {
                            // return anyone with equal chance
                            if (Random.nextBoolean()) bestAction.first else secondBestAction.first
                        }
                        bestAction.first != -1 -> {
                            //choose with higher chance to be the next waypoint than the other
                            val difference = if (secondBestAction.first != -1) (1 - abs(secondBestAction.second - bestAction.second)) else (1 - abs(bestAction.second))
                            var chosenDecisionProbability = 0.3f * difference + 0.2f
                            if (chosenDecisionProbability > 1f) chosenDecisionProbability = 1f
                            else if (chosenDecisionProbability < 0f) chosenDecisionProbability = 0f
                            if (Random.nextInt(1, 101) <= (chosenDecisionProbability * 100).toInt()) { // probabilty based decisioning
                                // If there is no second best, a roll that selects it returns null
                                // rather than the best marker.
                                if (secondBestAction.first != -1) secondBestAction.first else null
                            } else {
                                bestAction.first
                            }
                        }
                        else -> null
                    }
                }
            }
        }
        else {
            return null
        }
    }

    /**
     * Picks the next polygon group toward the player's group, then reads the marker to head for
     * from the nested map npcGroup → nextGroup → currentMarker. It returns null if the group or
     * any map level is missing.
     */
    open fun findNextPathMarkerIfGroupsDifferent(npcMarkerGroup: Int, playerCurrentGroup: Int, pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer, polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,currentMarkerNumber: Int, playerLocation: Vector3f? = null)
    : Int? {
        val nextGroupToNavigate = LevelAppStateAbstract.utility.fetchNextGroupInPathForTarget(polygonCheckContainer, pathFindingMapsContainer,  playerCurrentGroup, npcMarkerGroup)
        return if (nextGroupToNavigate != null) pathFindingMapsContainer.pathGraphForDifferentGroupsMap[npcMarkerGroup]?.get(nextGroupToNavigate)?.get(currentMarkerNumber) else null
    }

    open fun findNextPathMarkerForGuards(bossMarkerGroup: Int,  pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer, polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,currentMarkerNumber: Int, bossLocation: Vector3f? = null)
    : Int? {
        return null
    }

    /**
     * Angles are divided by π, so 0 means the marker segment points the same way as the reference
     * direction and 1 means the opposite. heightFactor counts the vertical gap in units of 7. For
     * example, a 3.5 gap gives 0.5. Scores that would reach 1 are replaced by a value between 0.95
     * and 1, so such markers tie at random.
     */
    open fun heuristicCostForPathfinding(currentMarkerPos: Vector3f, suggestedNextMarkerPos: Vector3f, currentNpcPos: Vector3f,intendedDirection: Vector3f? = null, playerLocation: Vector3f? = null): Float
    {
        /* Heuristic cost is between 0 and 1; a lower cost gives the marker a higher priority. */
        val playerNpcDirection = playerLocation?.subtract(currentNpcPos)?.normalize()
        val markerDirection = suggestedNextMarkerPos.subtract(currentMarkerPos).normalize()
        var commonWeightage = 0.5f
        when {
            playerLocation == null && intendedDirection == null -> {
                // With nothing to aim at, every neighbour scores 0.5, which makes them all equal.
                return commonWeightage
            }
            playerLocation != null && intendedDirection == null -> {
                val cosVal = playerNpcDirection!!.angleBetween(markerDirection) / PI.toFloat()
                val heightFactor = abs(suggestedNextMarkerPos.y - playerLocation.y) / 7f
                return when {
                    heightFactor > 1f ->  1f - (0..100).random() / 2000f  // random factor of priority
                    else -> {
                        // A one-in-five roll raises the angle's weight from 0.5 to 0.7. With an
                        // angle of 45° (0.25) and heightFactor 0.5, the cost is 0.375 at weight
                        // 0.5, or 0.325 at weight 0.7.
                        commonWeightage = when (Random.nextInt(0, 5)) {
                            4 -> 0.70f
                            else -> commonWeightage
                        }
                        val weightedCostFactor =
                            commonWeightage * cosVal + (1 - commonWeightage) * heightFactor
                        when {
                            weightedCostFactor >= 1f -> 1f - (0..100).random() / 2000f
                            else -> weightedCostFactor
                        }
                    }
                }
            }
            playerLocation == null -> {
                // With only an intended direction, the cost is just how far the segment turns away
                // from it.
                val cosVal = intendedDirection!!.normalize().angleBetween(markerDirection) / PI.toFloat()
                return cosVal
            }
            else -> {
                val cosVal = playerNpcDirection!!.angleBetween(markerDirection) / PI.toFloat()
                val heightFactor = abs(suggestedNextMarkerPos.y - playerLocation.y) / 7f
                // dirPlayerNpcVal averages angle and height, unless the height gap exceeds 7,
                // which gives a near-1 score.
                val dirPlayerNpcVal = when {
                    heightFactor > 1f -> 1f - (0..100).random() / 2000f  // random factor of priority
                    else -> (cosVal + heightFactor) / 2f
                }
                val velocityFactor = intendedDirection!!.normalize().angleBetween(markerDirection) / PI.toFloat()
                val location2Factor = playerNpcDirection.angleBetween(intendedDirection) / PI.toFloat()
                // location2Factor blends the two scores. When the player lies along the intended
                // direction it is near 0 and the intent angle dominates. When the player is
                // opposite, the player-based score dominates.
                val intermediateVal = location2Factor * dirPlayerNpcVal + (1 - location2Factor) * velocityFactor
                return if (intermediateVal > 1f) 1f - (0..100).random() / 2000f else intermediateVal
            }
        }
    }


    /**
     * The expected position is the current marker plus the unit segment times the run length
     * accumulated so far. Running more than 3.5 units past the segment's length returns the next
     * marker. Otherwise the character counts as strayed when it is over 3.5 units from the
     * expected point and over 5% of the segment length away.
     */
    fun hasNPCStrayedFromMarkerPath(runTimeSinceLastMarker: Float, currentMarkerPos: Vector3f?, nextMarkerPos: Vector3f?, currentNpcPos: Vector3f): Pair<Boolean, Vector3f> {
        if (currentMarkerPos != null && nextMarkerPos != null) {
            val expectedDifference = nextMarkerPos.subtract(currentMarkerPos)
            val expectedCurrentPos = currentMarkerPos.add(expectedDifference.normalize().mult(npcGameState.accumulatedRunLengthSinceLastMarker))
            val distanceFromCurrentPos = currentNpcPos.distance(expectedCurrentPos)
            if (npcGameState.accumulatedRunLengthSinceLastMarker > npcGameState.currentPathLength + 3.5f) {
                return Pair(true, nextMarkerPos)
            }

            val heightFactor = (abs(currentNpcPos.y - expectedCurrentPos.y))
            val xZplaneDist = (Vector3f(currentNpcPos.x, 0f, currentNpcPos.z)).distance(
                Vector3f(expectedCurrentPos.x, 0f, expectedCurrentPos.z)
            )
            // The deviation must also be mostly horizontal: height / (xz distance + height) must
            // not exceed a random threshold. A 1-unit rise with a 4-unit sideways miss gives 0.2.
            val ratioAboveThreshold = heightFactor / (xZplaneDist + heightFactor) <= LegendsOfRaavana.hasStrayedRatioRandom.random().toFloat()
            // The 5% rule takes over only on segments longer than 70 units. A 100-unit segment
            // needs a 5-unit miss.
            if (distanceFromCurrentPos > 3.5f && distanceFromCurrentPos > 0.05f * expectedDifference.length() && ratioAboveThreshold) {
                return Pair(true, expectedCurrentPos)
            }
        }
        return Pair(false, currentNpcPos)
    }

    private fun isNPCStuck(runTimeSinceLastMarker: Float, currentMarkerPos: Vector3f?, nextMarkerPos: Vector3f?, currentNpcPos: Vector3f ): Boolean {
        return false
    }

    /**
     * Acts only while isHitByPlayerOrNPC is set, and must be called every frame, since it steps
     * the clip's time by tpf. For the two hit clip names it has a start stage, which picks a hit
     * or death clip, sound and random start time, and an end stage at 92% of the clip, which
     * restores stand or mount, clears the hit flags and calls onDead when health is gone.
     */
    open fun updateOnBeingHitByVFXOrThrowOrShock(appMainRef: LegendsOfRaavana? = null, hitByNPCData: NPCAbstract? = null, onHitAnimString: String = "HitThrowVFX", tpf: Float) {
        if (npcGameState.isHitByPlayerOrNPC) {
            npcFootStepSound.apply {
                if (status != Status.Stopped) {
                    stop()
                }
            }
            if (onHitAnimString == "HitThrowVFX" || onHitAnimString == "HitLeftRightStab") {
                if (!npcGameState.isDead && !npcGameState.isHitAnimInProgress) {
                    // Zero or negative health plays the death clip and sound instead of a hit
                    // reaction.
                    if (npcGameState.currentHealth <= 0f) {
                        if (animControl.currentAction != animControl.action("DeadThrowLRVFX")) {
                            animControl.setCurrentAction("DeadThrowLRVFX")
                        }
                        npcGameState.isDeadAnimInProgress = true
                        npcOndDeadSound.apply {
                            localTranslation = if (npcGameState.isMounted) holderNode.getChild(0).worldTranslation else holderNode.localTranslation
                            localRotation = holderNode.localRotation
                            if (status != Status.Playing) {
                                play()
                            }
                        }

                    }
                    else {
                        try {
                            // If setting the hit clip throws, "Stand" is used instead. The hit
                            // sound plays only when appMainRef is given, and skips its first 0.3
                            // s.
                            animControl.setCurrentAction(onHitAnimString)
                            appMainRef?.apply {

                                npcOnHitSound.apply {
                                    localTranslation =
                                        if (npcGameState.isMounted) holderNode.getChild(0).worldTranslation else holderNode.localTranslation
                                    localRotation = holderNode.localRotation
                                    if (status != Status.Playing) {
                                        timeOffset = 0.3f
                                        play()
                                    }
                                }
                            }
                        }
                        catch (e: Exception) {
                            animControl.setCurrentAction("Stand")
                        }
                    }
                    npcGameState.isHitAnimInProgress = true
                    animControl.currentAction.speed = 0.0
                    // KuberaNPC uses an absolute start time in seconds from its own range. Other
                    // bosses and Deva characters, and plain NPCs, use a fraction of the clip
                    // length from their respective ranges.
                    if (npcGameState.isBossOrGuardType == LevelAppStateAbstract.BossAndGuardEnum.BOSS || isDeva) {
                        if (this is KuberaNPC) {
                            animControl.time = KuberaNPC.kuberaHitAnimStartRandom.random().toDouble()
                        }
                        else {
                            animControl.time = LegendsOfRaavana.hitAnimStartRandom.random().toDouble() * animControl.currentAction.length
                        }
                    }
                    else {
                        animControl.time = LegendsOfRaavana.hitAnimStartRandomForSimpleNPC.random().toDouble() * animControl.currentAction.length
                    }
                    // The walk vector is zeroed so the character stands still while reacting.
                    walkControl.setWalkDirection(walkControl.getWalkDirection(null).mult(0f))
                    if (holderNode.name != "playerHolder") {
                        if ((npcGameState.isBossOrGuardType == LevelAppStateAbstract.BossAndGuardEnum.BOSS || this is KuberaNPC) && appMainRef != null) {
                            // Both health values are sent as whole percentages. A player with 60
                            // of 200 health shows 30.
                            appMainRef.gameplayViewModel.setCurrentPlayerHealthScore((((appMainRef.playerCharacterControl.npcData.npcGameState.currentHealth * 100f)/appMainRef.playerCharacterControl.npcData.npcGameState.MAX_HEALTH)).toInt(), ((npcGameState.currentHealth * 100f)/npcGameState.MAX_HEALTH ).toInt())
                        }
                        updateAndShowHealthBarOnHit(appMainRef)
                    }
                }
                else if (!npcGameState.isDead && animControl.time >= 0.92f * animControl.currentAction.length) {
                    if (npcGameState.currentHealth <= 0f) {
                        // A dying character's death clip is pinned at 92% instead of returning to
                        // stand.
                        animControl.time = 0.92f * animControl.action("DeadThrowLRVFX").length.toDouble()
                    } else {
                        // The creeper holder picks Stand1 or Stand2 at random instead of Stand.
                        if (holderNode.name == NivataKavachasCreeperNPC.creeperHolderNodeName) {
                            if (Random.nextBoolean()) {
                                animControl.setCurrentAction("Stand2")
                            } else {
                                animControl.setCurrentAction("Stand1")
                            }
                        } else {
                            if (!npcGameState.isMounted || !animControl.animClipsNames.contains(mountAnimationName)) {
                                animControl.setCurrentAction("Stand")
                            }
                            else {
                                mountControl?.mountNPCAbstract?.mountType?.apply {
                                    if (this == MountNPCAbstract.MountType.HORSE || this == MountNPCAbstract.MountType.AIRAAVAT) {
                                        animControl.setCurrentAction(mountAnimationName)
                                    }
                                }
                            }
                        }
                    }
                    if (npcGameState.currentHealth > 0f) {
                        animControl.time = 0.0
                        animControl.currentAction.speed = 1.0
                    }
                    npcGameState.hitAnimToBePlayed = "HitThrowVFX"
                    npcGameState.isHitAnimInProgress = false
                    npcGameState.isHitByPlayerOrNPC = false
                    npcGameState.isDeadAnimInProgress = false
                    if (holderNode.name != "playerHolder") {
                        hideHealthBarsOnHitAnimComplete(appMainRef)
                    }
                    // isDead is set before onDead, so later calls skip both stages.
                    if (npcGameState.currentHealth <= 0f) {
                        npcGameState.isDead = true
                        onDead(appMainRef)
                    }
                }
            }
            // Any dead or dying character not already on the death clip is forced onto it, paused
            // at 92% of its length.
            if ((npcGameState.currentHealth <= 0f || npcGameState.isDeadAnimInProgress ) && animControl.currentAction != animControl.action("DeadThrowLRVFX")) {
                animControl.setCurrentAction("DeadThrowLRVFX")
                animControl.currentAction.speed = 0.0
                animControl.time = 0.92f * animControl.action("DeadThrowLRVFX").length.toDouble()
            }
            animControl.time += tpf
        }
    }

    /**
     * Returns true when the target is under 5 units away, within 0.5 units in height (3.3 when
     * this character is mounted), and within 45° of the camera's horizontal direction. For
     * example, a target offset by (3, 0, 3) with the camera looking along +Z is 4.24 units away at
     * exactly 45°, which counts as a hit.
     */
    open fun checkIfNPCWithinLRHitZone(targetNPC: NPCAbstract, camera: Camera): Boolean {
        val positionOfThisNPC         =  if (npcGameState.isMounted) {
            try {
                // getChild(0) can throw when the mounted holder has no child, so the holder's own
                // position is used then.
                holderNode.getChild(0).worldTranslation
            } catch (e: Exception) {
                holderNode.localTranslation
            }
        } else {
            holderNode.localTranslation
        }
        val positionOfOtherTargetNPC  =  if (targetNPC.npcGameState.isMounted) {
            try {
                targetNPC.holderNode.getChild(0).worldTranslation
            } catch (e: Exception) {
                targetNPC.holderNode.localTranslation
            }
        } else {
            targetNPC.holderNode.localTranslation
        }
        val distanceBetween           = positionOfThisNPC.distance(positionOfOtherTargetNPC.clone())
        val yDiff                     = abs(positionOfThisNPC.y - positionOfOtherTargetNPC.y)
        val yDiffThresholdForFacingEnemy = if (npcGameState.isMounted) 3.3f else 0.5f
        return if (distanceBetween < 5f && yDiff <= yDiffThresholdForFacingEnemy) {
            val directionToTargetNPC = positionOfOtherTargetNPC.subtract(positionOfThisNPC)
            val effectiveDirection = Vector3f(directionToTargetNPC.x, 0f, directionToTargetNPC.z).normalize()
            val effectiveTargetDirection =  Vector3f(camera.direction.x, 0f, camera.direction.z).normalize()
            val angleInDegrees = (effectiveDirection.angleBetween(effectiveTargetDirection) * 180f/Math.PI.toFloat())
            return (angleInDegrees <= 45f)
        }
        else false
    }

    /**
     * Measures from blastEpicentre when given, otherwise from this character, and uses a 30-unit
     * radius by default. Inside the radius it returns the distance and true; outside it returns
     * infinity and false.
     */
    open fun checkIfNPCWithinBlastRadius(targetNPC: NPCAbstract, blastEpicentre: Vector3f? = null, blastRadius: Float? = null): Pair<Float, Boolean> {
        val positionOfOtherTargetNPC  =  if (targetNPC.npcGameState.isMounted) {
            try {
                targetNPC.holderNode.getChild(0).worldTranslation
            } catch (e: Exception) {
                targetNPC.holderNode.localTranslation
            }
        } else {
            targetNPC.holderNode.localTranslation
        }
        val distanceBetwen = when {
            blastEpicentre != null  -> blastEpicentre.distance(positionOfOtherTargetNPC.clone())
            else    -> {
                if (npcGameState.isMounted) {
                    try {
                        holderNode.getChild(0).worldTranslation.distance(positionOfOtherTargetNPC.clone())
                    } catch (e: Exception) {
                        holderNode.localTranslation.distance(positionOfOtherTargetNPC.clone())
                    }
                } else {
                    holderNode.localTranslation.distance(positionOfOtherTargetNPC.clone())
                }
            }
        }
        return when {
            distanceBetwen <= (blastRadius ?:  30f) ->     distanceBetwen to true
            else    -> Float.POSITIVE_INFINITY to false
        }

    }

    /**
     * Passes a null appMain, so a left-right hit plays no hit sound, sends no boss score, shows no
     * health bar, and onDead does nothing.
     */
    open fun updateOnHitByLRShoot(hitByNPCData: NPCAbstract? = null, onHitAnimString: String = "HitLeftRightStab", tpf: Float) {
        updateOnBeingHitByVFXOrThrowOrShock(null, hitByNPCData, onHitAnimString, tpf)
    }

    /**
     * Health is shown as a whole percent from 0 to 100. For example, 37.5 of 150 gives 25, and
     * negative health gives 0.
     */
    fun updateAndShowHealthBarOnHit (appMain: LegendsOfRaavana?) {
        if (appMain == null) return
        val healthPosition = (if (npcGameState.currentHealth <= 0f) 0f else npcGameState.currentHealth * 100f/npcGameState.MAX_HEALTH ).let { if (it > 100f) 100f else it }.toInt()
        appMain.showHealthBar(healthPosition, holderNode.worldTranslation, appMain.camera)
    }

    fun hideHealthBarsOnHitAnimComplete (appMain: LegendsOfRaavana?) { appMain?.hideHealthBar() }

    /**
     * Runs only with appMain and a current level state. Inside the apply block, this is the level
     * state, so the type checks below test which level is running. Bosses and guards stay down
     * with their physics disabled, and a boss reveals the collectible shell 1.5 units above its
     * body. Other NPCs are relaunched at a marker chosen by group.
     */
    open fun onDead(appMain: LegendsOfRaavana?) {
        if (appMain != null) {
            appMain.currentLevelState?.apply {
                currentTotalNPCDeath += 1
                if (npcGameState.isBossOrGuardType != LevelAppStateAbstract.BossAndGuardEnum.NONE) {
                    walkControl.isEnabled = false
                    if (npcGameState.isBossOrGuardType == LevelAppStateAbstract.BossAndGuardEnum.BOSS) {
                        appMain.collectibleShellNode.cullHint = Spatial.CullHint.Dynamic
                        appMain.collectibleShellNode.localTranslation = holderNode.worldTranslation.add(0f, 1.5f, 0f)
                    }
                } else {
                    when {
                        // Relaunch happens while the death count stays at or below Int.MAX_VALUE
                        // minus MAX_NPC_FOR_LEVEL. Past that, the NPC is parked at the origin,
                        // disabled and flagged as outside the scene.
                        currentTotalNPCDeath <= Int.MAX_VALUE - MAX_NPC_FOR_LEVEL -> {
                            val currentPolygroupOfPlayer = appMain.playerCharacterControl.npcData.npcGameState.currentPolyGroup
                            val listOfPresentGroups = polygonCheckContainer.mapOfAllPolyGons.keys.toList()
                            // The target group is the highest polygon group, or the player's own
                            // group when there are none. A player in a lower group makes it the
                            // group just above the player's.
                            var maxGroup = if (listOfPresentGroups.isEmpty()) currentPolygroupOfPlayer else listOfPresentGroups.max()
                            if (currentPolygroupOfPlayer < maxGroup) {
                                maxGroup = currentPolygroupOfPlayer + 1
                            }
                            else if (this is KuberaLankaAppState) {
                                // In KuberaLankaAppState, a player at or above the top group sends
                                // the NPC to group 3 or 4 when both exist, or otherwise to any
                                // random group.
                                maxGroup = if (listOfPresentGroups.containsAll(listOf(3, 4))) Random.nextInt(3, 5) else listOfPresentGroups.random()
                            }
                            // Outside KuberaLankaAppState, there is a 90% chance to relaunch
                            // inside the target group. The other 10% go to marker 73 or 74 on
                            // KailashaAppState (the upper bound of nextInt is exclusive), or to a
                            // random boss marker elsewhere.
                            val randChoice = if (this is KuberaLankaAppState) 4 else (0..9).random()
                            val markerToRelaunchAt = when {
                                randChoice < 9 -> {
                                    when {
                                        this is KailashaAppState && maxGroup == 4 -> {
                                            // On KailashaAppState, markers 86 and 87 are removed
                                            // from group 4's list before the random pick. A
                                            // missing group list falls back to a random boss
                                            // marker.
                                            polygonCheckContainer.mapOfPolygonsToNpcIndices[maxGroup]?.toMutableList().apply {  this?.removeAll(listOf(86, 87)) }?.random() ?: pathFindingMapsContainer.bossMarkersList.random()
                                        }
                                        else -> polygonCheckContainer.mapOfPolygonsToNpcIndices[maxGroup]?.random() ?: pathFindingMapsContainer.bossMarkersList.random()
                                    }

                                }
                                this is KailashaAppState -> Random.nextInt(73, 75)
                                else -> pathFindingMapsContainer.bossMarkersList.random()
                            }
                            val relaunchMarkerPos = pathFindingMapsContainer.markersMap[markerToRelaunchAt]
                            setNPCGameStateOnRelaunchPostDead(markerToRelaunchAt, relaunchMarkerPos, true)
                        }
                        else -> {  // keeps the NPC outside the scene
                            walkControl.warp(Vector3f.ZERO)
                            walkControl.isEnabled = false
                            npcGameState.isOutsideScene = true
                        }
                    }
                }
            }
        }

    }

    /**
     * npcGameState.reset() runs first, so the marker and full health set after it are kept. The
     * character is stopped and turned to face +Z before the optional warp.
     */
    open fun setNPCGameStateOnRelaunchPostDead(relaunchMarker: Int?, relaunchMarkerPos: Vector3f?, shouldWarp: Boolean = true) {
        walkControl.apply {
            this.setWalkDirection(Vector3f.ZERO)
            this.setViewDirection(Vector3f.UNIT_Z)
        }
        npcGameState.reset()
        npcGameState.currentMarker = relaunchMarker
        npcGameState.currentMarkerPos = relaunchMarkerPos
        npcGameState.currentHealth = npcGameState.MAX_HEALTH
        if (shouldWarp) {
            walkControl.warp(npcGameState.currentMarkerPos)
        }
    }

    /**
     * Returns before configuring or attaching when the weapon has no effects. A one-time effect is
     * preloaded through renderManager; a continuous one has its particles cleared. The emitter
     * ends disabled and is attached to "EmitterRootNode" only once.
     */
    open fun configureEmitter(_emitter: ParticleEmitter, renderManager: RenderManager? = null, rootNode: Node, materialMap: Map<VFXType, Material>) {
        val emitterParentRootNode = rootNode.getChild("EmitterRootNode") as Node
        val weaponEffects = currentWeaponDataAndEffect?.weaponEffects ?: return
        reconfigureEmitter(_emitter, weaponEffects, materialMap)
        _emitter.isEnabled = false
        when {
            weaponEffects.isOneTimeEffect -> {
                //preload the emitter
                renderManager?.preloadScene(_emitter)
            }
            else -> { _emitter.killAllParticles() }
        }
        if (!emitterParentRootNode.hasChild(_emitter)) emitterParentRootNode.attachChild(_emitter)
    }

    /**
     * Uses the given emitter, or the class's own emitter when none is given. materialMap needs an
     * entry for effects.vfxType, since that material then receives the sprite texture, loaded
     * cache-first.
     */
    fun reconfigureEmitter(_emitter: ParticleEmitter? = null, effects: WeaponsParticleEffectsData, materialMap: Map<VFXType, Material>) {
        val emitterHelper = _emitter ?: emitter
        emitterHelper?.apply {
            setNumParticles(effects.numParticles)
            material = materialMap[effects.vfxType]
            val mat = assetManager.getFromCache(TextureKey(effects.particlesSpriteSheetAddress)) as Texture? ?: assetManager.loadTexture(
                effects.particlesSpriteSheetAddress)
            material.setTexture("Texture", mat)
            imagesX = effects.spriteSizeX
            imagesY = effects.spriteSizeY
            startColor = effects.startColor
            endColor = effects.endColor
            gravity = Vector3f.ZERO
            lowLife = effects.lowLifetime
            highLife = effects.highLifetime
            startSize = effects.startSize
            endSize = effects.endSize
            particleInfluencer.initialVelocity = effects.initialVelocity
            // Gravity and velocity variation are zero, and sprite frames are not chosen at random.
            particleInfluencer.setVelocityVariation(0f)
            particlesPerSec = effects.particlesPerSec
            setSelectRandomImage(false)
            // sets the face normal based on the parameters
            faceNormal = when {
                // The two shockwave types get an upward face normal so their particles lie flat on
                // the ground. Every other type gets null, which makes particles face the camera.
                listOf(VFXType.DirtShockwave, VFXType.FlatWarpShockwave).contains(effects.vfxType) -> Vector3f.UNIT_Y.clone()
                else -> null
            }
            isEnabled = false
            killAllParticles()
        }
    }

    /**
     * Acts only when "EmitterRootNode" exists: it detaches and disables the emitter, then drops
     * the reference.
     */
    open fun cleanEmitter() {
        val emitterParentRootNode = rootNode.getChild("EmitterRootNode") as Node?
        emitterParentRootNode?.apply {
            emitter?.let { detachChild(it) }
            emitter?.isEnabled = false
            emitter = null
        }
    }

    /**
     * Only stores the name. setAttachmentNode must run afterwards to move the weapon to the new
     * bone.
     */
    open fun updateAttachmentBoneName(name: String) {
        attachmentBoneName = name
    }

    /**
     * The weapon is attached to the old attachments node first. setAttachmentNode then fetches the
     * node for attachmentBoneName, clears it and re-attaches the weapon with its offset and
     * rotation.
     */
    open fun setAndAttachCurrentWeaponNodeAndType(node: Node, weaponType: WeaponType) {
        weaponAttachmentNode?.apply { detachChild(currentWeaponNode) }
        currentWeaponNode = node
        weaponAttachmentNode?.attachChild(node)
        setWeaponDataAndEffects(weaponType)
        setAttachmentNode()
    }


    /**
     * Same as the two-argument version, but passes weaponBone on. It is used only when the weapon
     * data is created for the first time.
     */
    open fun setAndAttachCurrentWeaponNodeAndType(node: Node, weaponType: WeaponType, weaponBone: String) {
        weaponAttachmentNode?.apply { detachChild(currentWeaponNode) }
        currentWeaponNode = node
        weaponAttachmentNode?.attachChild(node)
        setWeaponDataAndEffects(weaponType, weaponBone)
        setAttachmentNode()
    }


    /**
     * The weapon data object is created once; later calls change only its weapon type. The
     * material is resolved from type to asset name to material name, loaded cache-first, and
     * stored. A missing mapping stops after the type update.
     */
    open fun setWeaponDataAndEffects(weaponType: WeaponType, weaponBone: String? = null) {
        if (currentWeaponDataAndEffect == null) {
            currentWeaponDataAndEffect = WeaponDataAndEffects(weaponType, weaponBone)
        }
        else {
            currentWeaponDataAndEffect!!.weaponType = weaponType
        }
        val weaponAssetName = WeaponType.mapOfWeaponTypeToAssetName[weaponType] ?: return
        val weaponMaterialName = mapOfWeaponAssetToMaterialName[weaponAssetName] ?: return
        val weaponMaterial = (assetManager.getFromCache(MaterialKey(weaponMaterialName)) as Material?) ?: assetManager.loadMaterial(weaponMaterialName)
        currentWeaponDataAndEffect?.updateWeaponMaterialAndNameForPlayerORNPC(weaponType, weaponAssetName, weaponMaterial)
    }

    /**
     * Replaces weaponAttachmentNode with the attachments node of attachmentBoneName and detaches
     * everything on it before re-attaching currentWeaponNode.
     */
    open fun setAttachmentNode() {
        weaponAttachmentNode = skeletonControl.getAttachmentsNode(attachmentBoneName)?.apply {
            detachAllChildren()
            if (currentWeaponNode?.also { attachChild(it) } != null) {
                currentWeaponNode?.localTranslation = GameHelper.arrayToVector3f(currentWeaponNodeLocalTranslation)
                val rotQuat = Quaternion()
                currentWeaponNodeRotationInDegrees.withIndex().forEach { (index,element) ->
                    val rotAxes = arrayOf(Vector3f.UNIT_X, Vector3f.UNIT_Y, Vector3f.UNIT_Z)
                    // Each axis rotation is multiplied into the running quaternion, giving X then
                    // Y then Z.
                    rotQuat.multLocal(Quaternion().fromAngleAxis(element * FastMath.DEG_TO_RAD, rotAxes[index]))
                }
                currentWeaponNode?.localRotation = rotQuat
            }
        }
    }

    /**
     * Order matters here. The model must be attached before skeletonControl and animControl are
     * read. Weapon data must exist before configureEmitter can find weaponEffects. The walk
     * control is added to both the holder and the physics space before the first clip is set.
     */
    open fun initializeNPCData(renderManager: RenderManager?, bulletAppState: BulletAppState, currWeaponNode: Node?, currWeaponType: WeaponType? = null, currWeaponBone: String?, materialMap: Map<VFXType, Material>) {
        holderNode.detachAllChildren()
        val mat = (assetManager.getFromCache(ModelKey(npcAssetAddress)) as Node?)
        // A cached model is cloned so that each character gets its own scene graph. Otherwise the
        // model is loaded from its path.
        val npcNode = (mat?.clone() as Node?) ?: assetManager.loadModel(npcAssetAddress) as Node
        if (holderNode.name != "playerHolder") {
            // LOD generation is skipped for the player's holder.
            LegendsOfRaavana.LODgeneratorHelper(npcNode)
        }
        holderNode.attachChild(npcNode)
        holderParentNode.attachChild(holderNode)
        skeletonControl =  (holderNode.getChild(0) as Node).getChild(0).getControl(SkinningControl::class.java)
        val defaultCurrentWeaponType = currWeaponType ?: defaultNPCWeaponType
        // With both a weapon node and a bone the bone-aware attach is used, with only a node the
        // plain attach, and with neither only the weapon data is set.
        when {
            currWeaponNode != null && currWeaponBone != null -> this.setAndAttachCurrentWeaponNodeAndType(currWeaponNode, defaultCurrentWeaponType, currWeaponBone)
            currWeaponNode != null -> this.setAndAttachCurrentWeaponNodeAndType(currWeaponNode, defaultCurrentWeaponType)
            else -> this.setWeaponDataAndEffects(defaultCurrentWeaponType, currWeaponBone)
        }
        if (emitter != null) {
            configureEmitter(emitter!!, renderManager, rootNode, materialMap)
        }
        holderNode.addControl(walkControl as Control)
        bulletAppState.physicsSpace.add(walkControl)
        if (holderNode.name == NivataKavachasCreeperNPC.creeperHolderNodeName) {
            if (Random.nextBoolean()) initializeHelper("Stand1") else initializeHelper("Stand2") //randomly choose one
        }
        else {
            initializeHelper()
            if (holderNode.name == "playerHolder"){
                // Puts the player's rigid body in collision group 2.
                holderNode.getControl(MyBetterCharacterControl::class.java).rigidBody.collisionGroup = 0x00000002
            }
        }
        // The throw, shockwave, hit and death sounds are positional one-shots. The footstep sound
        // alone loops, at a quieter volume.
        npcVfxThrowSound.apply {
            isPositional = true
            isLooping = false
            maxDistance = 400f
            volume = 3.5f
        }

        npcThrowSound.apply {
            isPositional = true
            isLooping = false
            maxDistance = 500f
            volume = 2.5f
        }
        npcFootStepSound.apply {
            pitch = npcFootSoundPitch
            isLooping = true
            isPositional = true
            maxDistance = 500f
            volume = 0.5f
        }
        bossNpcShockwaveSound.apply {
            isPositional = true
            isLooping = false
            maxDistance = 400f
            volume = 3f
        }

        npcOnHitSound.apply {
            isPositional = true
            isLooping = false
            maxDistance = 400f
            volume = 2f
        }
        npcOndDeadSound.apply {
            isPositional = true
            isLooping = false
            maxDistance = 400f
            volume = 1.5f
        }
    }

    /**
     * Gives the weapon data the common material. It then applies that material to every model
     * geometry, hiding "hitObject" geometries under the hit material, and starts the stand clip,
     * or the mount clip when mounted on HORSE or AIRAAVAT with that clip present.
     */
    protected open fun initializeHelper(standAnimName: String = "Stand") {
        currentWeaponDataAndEffect?.apply { weaponMaterial = commonNPCAndWeaponMaterial }
        val npcNode =
            holderNode.getChild(0) as Node // first child of holderNode is the NPC node
        setNPCMaterial(
           commonNPCAndWeaponMaterial,
            npcNode,
            false,
            Vector2f(1f, 1f),
            null,
            hitObjectMaterial
        )
        npcNode.move(0f, 0f, 0f)
        val animComposer = animControl
        if (!npcGameState.isMounted || !animComposer.animClipsNames.contains(mountAnimationName)) {
            animComposer.setCurrentAction(standAnimName)
        }
        else {
            mountControl?.mountNPCAbstract?.mountType?.apply {
                if (this == MountNPCAbstract.MountType.HORSE || this == MountNPCAbstract.MountType.AIRAAVAT) {
                    animComposer.setCurrentAction(mountAnimationName)
                }
            }
        }
    }

    /**
     * Reverses initializeNPCData: resets the state, detaches the model and holder, and removes the
     * walk control from the holder and from physics. The player's holder keeps its weapon data and
     * attachments node; every other holder loses both. Emitter, throwables and mount are cleared
     * for all.
     */
    open fun cleanNPCData(bulletAppState: BulletAppState) {
        npcGameState.reset()
        holderNode.detachAllChildren()
        holderNode.removeControl(walkControl as Control)
        holderParentNode.detachChild(holderNode)
        if (holderNode.name != "playerHolder") {
            currentWeaponDataAndEffect = null
            weaponAttachmentNode?.detachAllChildren()
            weaponAttachmentNode = null
        }
        cleanEmitter()
        bulletAppState.physicsSpace.remove(walkControl)
        cleanSceneThrowable()
        mountControl = null
    }

    open fun cleanSceneThrowable() {
        mapOfCurrentThrowableInScene.forEach { (_, u) ->
            u.cleanThrowControl()
        }
        // Each throwable is cleaned before the map is emptied, so no control stays behind without
        // a reference.
        mapOfCurrentThrowableInScene.clear()
    }

    /**
     * Walks every geometry depth-first. "hitObject" geometries are hidden, use the hit material
     * and go to the transparent bucket. All others get optional UV scaling, generated tangents and
     * the common material.
     */
    open fun setNPCMaterial(commonNPCAndWeaponMaterial:Material,npcNode: Node, needScaling : Boolean = false, scaleVecIfNeeded: Vector2f = Vector2f(1f, 1f), additionalMaterials: Array<Material>? = null, hitObjectMaterial: Material = this.hitObjectMaterial) {
        npcNode.depthFirstTraversal{ given -> (given as? Geometry)?.apply {
            when (name) {
                "hitObject" -> {
                    cullHint = Spatial.CullHint.Always
                    material = hitObjectMaterial
                    queueBucket = RenderQueue.Bucket.Transparent
                }
                else -> {
                    if (needScaling) mesh.scaleTextureCoordinates(scaleVecIfNeeded)
                    TangentBinormalGenerator.generate(mesh)
                    material  = commonNPCAndWeaponMaterial
                }
            }
        }
        }
        // For children of the model's first node, index 0 keeps the common material and index i
        // gets additionalMaterials[i], or additionalMaterials[0] past the array's end. With three
        // children and two materials, child 1 gets [1] and child 2 gets [0].
        if (additionalMaterials != null) {
            (npcNode.getChild(0) as Node).children.withIndex().forEach { (index, element) -> // as first child of NpcNode is node
                if (index > 0) { // skip the first child
                    element.depthFirstTraversal { cNode ->
                        (cNode as? Geometry)?.apply {
                            if (name != "hitObject") {
                                material = try { additionalMaterials[index] } catch (e: IndexOutOfBoundsException) { additionalMaterials[0] }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike setNPCMaterial, this gives every geometry under the weapon the same material, with no
     * "hitObject" exception.
     */
    open fun setMaterialForWeapon(material: Material, needScaling : Boolean = false, scaleVecIfNeeded: Vector2f = Vector2f(1f, 1f), weaponNode: Node) {
        weaponNode.breadthFirstTraversal{ given -> (given as? Geometry)?.apply {
            if (needScaling) mesh.scaleTextureCoordinates(scaleVecIfNeeded)
            TangentBinormalGenerator.generate(mesh)
            this.material  = material
        }
        }
    }


    /**
     * Every child of the chariot's first node must be a Geometry. Both lists are indexed by child
     * position, so they need at least as many entries as there are children.
     */
    fun setChariotMaterial(chariot: Node, chariotAndComponentMaterial: List<Material>, scaleVecListIfNeeded: List<Vector2f>) {
        (chariot.getChild(0) as Node).children.withIndex().forEach { (index, element) -> // as first child of NpcNode is node
            (element as Geometry).apply {
                if (scaleVecListIfNeeded[index] != null) mesh.scaleTextureCoordinates(scaleVecListIfNeeded[index])
                TangentBinormalGenerator.generate(mesh)
                material  = chariotAndComponentMaterial[index]
            }
        }
    }



    /**
     * Reads from skeletonControl, not from the parameter. It takes the first child of each listed
     * bone's attachments node, and returns null instead of an empty list when none is a Geometry.
     */
    open fun getHitObjectAttachmentNodeList(skeleton: SkinningControl ?= null): List<Geometry>? {
        val resultList: MutableList<Geometry> = mutableListOf()
        listOfHitObjectAttachmentBoneName?.forEach {
            val listHitObjectNode = skeletonControl.getAttachmentsNode(it)
            (listHitObjectNode.getChild(0) as Geometry?)?.apply {
                resultList.add(this)
            }
        }
        return when {
            resultList.isNotEmpty() -> resultList
            else    -> null
        }
    }

    protected open fun createAndAttachHitObjects(skeleton: SkinningControl? = null) {
        // Uses the given skeleton when there is one, otherwise skeletonControl, and requests each
        // listed bone's attachments node from it.
        val skeletonHelper = skeleton ?: skeletonControl
        listOfHitObjectAttachmentBoneName?.forEach {
            skeletonHelper.getAttachmentsNode(it)
        }

    }

    // direction is view Direction (intended)
    open fun getCollisionDataForNpcOnShoot(weaponType: WeaponType = defaultNPCWeaponType, direction: Vector3f, isVFXNeeded: Boolean = false, appMain: LegendsOfRaavana, detectTerrainToo: Boolean = false, initialThrowAlignment: Quaternion? = null) {
        // Calls made less than 100 ms after the last start are ignored while a detection is
        // running. For example, a call 40 ms later is dropped, while one 120 ms later cancels the
        // running job and starts a new one.
        val timeDifference = Date().time - _lastCollisionDetectionTime
        if (!isCollisionDetectionInProgress || timeDifference >= 100) {
            // Both the outer and inner coroutines are launched directly in this scope, so
            // cancelChildren stops every earlier detection still running.
            collisionDetectionScope.coroutineContext.cancelChildren()
            isCollisionDetectionInProgress = true
            _lastCollisionDetectionTime = (Date().time)
            // The player is always the target. distanceFromBoss is this character's distance to
            // the player's position, using the model child's world translation when mounted.
            val player = (appMain.playerCharacterControl.npcData as NPCAbstract)
            val positionOfPlayerOrTarget =
                if (player.npcGameState.isMounted) {
                    try {
                        player.holderNode.getChild(0).worldTranslation
                    } catch (e: Exception) {
                        player.holderNode.localTranslation
                    }
                } else {
                    player.holderNode.localTranslation
                }
            val distanceFromBoss = if (npcGameState.isMounted) {
                try {
                    holderNode.getChild(0).worldTranslation.distance(positionOfPlayerOrTarget)
                } catch (e: Exception) {
                    holderNode.localTranslation.distance(positionOfPlayerOrTarget)
                }
            } else {
                holderNode.localTranslation.distance(positionOfPlayerOrTarget)
            }
            // The outer coroutine waits for the inner collision job and then clears the
            // in-progress flag, which reopens the gate for the next shot.
            collisionDetectionScope.launch {
                val job = collisionDetectionScope.launch {
                    NpcCollisionJob(
                        appMain,
                        this@NPCAbstract,
                        direction,
                        distanceFromBoss,
                        detectTerrainToo,
                        isVFXNeeded,
                        weaponType,
                        initialThrowAlignment,
                        positionOfPlayerOrTarget,
                        player
                    ).invokeSuspend()
                }
                job.join()
                isCollisionDetectionInProgress = false
            }

        }
    }
    protected open fun startThrowHelper(weaponType: WeaponType, throwLauncherPos: Vector3f, targetPos: Vector3f?, throwDir: Vector3f, isVFXNeeded: Boolean) {}

}
