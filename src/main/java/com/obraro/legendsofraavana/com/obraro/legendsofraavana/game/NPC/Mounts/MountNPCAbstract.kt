/*
 * Defines the shared behaviour of a rideable mount: loading its model under mountsRootNode, giving
 * it a physics control, seating and unseating a rider, showing its health, restoring it on level
 * restart, and driving its projectile volleys. initializeMounts must run before any attach, detach
 * or cleanup, because those all work on the nodes and controls it wires up. MountGameState holds
 * the mount's mutable state, which the attach, reset and throw code all read and write. A volley
 * runs in this order: MountMultiVFXThrowControl.createThrowables, one
 * configureThrowableDirectionAndTarget per index, shootMultiThrowables, then polling
 * isMultiThrowCompleted. Each MountThrowableControl's inner ThrowControl moves its projectile
 * every frame until it hits or times out, then calls resetForNextThrow.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts

import com.jme3.anim.AnimComposer
import com.jme3.asset.AssetManager
import com.jme3.asset.MaterialKey
import com.jme3.asset.ModelKey
import com.jme3.asset.TextureKey
import com.jme3.audio.AudioSource
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.control.BetterCharacterControl
import com.jme3.bullet.control.RigidBodyControl
import com.jme3.effect.ParticleEmitter
import com.jme3.material.Material
import com.jme3.math.FastMath
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.control.AbstractControl
import com.jme3.texture.Texture
import com.jme3.util.TangentBinormalGenerator
import com.jme3.util.clone.Cloner
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.MountControlAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.ThrowableControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.walkDirection
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.Mounts.MountStateInterface
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.data.WeaponsParticleEffectsData
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Base for every mount type. Subclasses supply the holder node, animation composer, asset
 * addresses, type and marker name. rootNode is searched for "EmitterRootNode" when emitters are
 * cleaned. shouldNpcBeAttachedByDefault decides whether a level restart reseats the rider.
 */
abstract class MountNPCAbstract(
    val application: LegendsOfRaavana,
    protected val assetManager: AssetManager,
    protected val rootNode: Node,
    val mountsRootNode: Node,
    val shouldNpcBeAttachedByDefault: Boolean = false,
) {


    /**
     * Mutable state for one mount. currentHealth starts at MAX_HEALTH, and currentMountPathLength
     * uses -1 as its "not measured" value. damageInflictedOnPlayer is what each projectile hit
     * subtracts from its target. isAttachedToNPC is set and cleared by attachNpcToMount and
     * detachNPCFromMount.
     */
    data class MountGameState(
        val MAX_HEALTH: Float = 500f,
        var currentHealth: Float = MAX_HEALTH,
        var isDead: Boolean = false,
        val massForRBControl: Float = 400f,
        var initialMarker: Int? = null,
        var previousMarker: Int? = null,
        var currentMarker: Int? = null,
        var nextMarker: Int? = null,
        var currentMountDir: Vector3f? = null,
        var currentMountPathLength: Float = -1f,
        var mountRunTimeSinceLastMarker: Float = 0f,
        var mountAccumulatedRunLengthSinceLastMarker: Float = 0f,
        var isAttachedToNPC: Boolean = false,
        var isShooting: Boolean = false,
        var mountThrowHasBeenCalled: Boolean = false,
        var isOnGround: Boolean = true,
        val damageInflictedOnPlayer: Float = 150f,
        val damageDoneByPlayer: Float = 60f,
        var isHitByPlayer: Boolean = false,
        val hitAnimName: String? = null,
    )

    /**
     * resetmountGameState changes this object in place, so whatever instance a subclass returns
     * here must stay the same one.
     */
    abstract val mountGameState: MountGameState

    var extraMountMaterialIfAny: Material? =
        null

    /**
     * Only the HORSE and AIRAAVAT types register this character control with physics. The other
     * types use mountPhysicsControl instead.
     */
    open val mountWalkControl: BetterCharacterControl? = null

    open val fastSpeedFactor = 2f
    open val slowSpeedFactor = 1f

    /**
     * Parent of the loaded model and the node that receives the physics controls. For most mount
     * types it is also the rider's parent.
     */
    abstract val mountHolderNode: Node
    abstract val mountAnimControl: AnimComposer?

    open val mountPhysicsControl: RigidBodyControl? = null
    abstract val mountNpcAssetAddress: String

    /**
     * Read lazily, through basicMountMaterial, the first time mountSimpleMaterialSetter runs.
     */
    abstract val mountNPCMaterialAddress: String
    abstract val mountType: MountType
    /**
     * Name of the child whose local translation becomes the rider's seat position for every type
     * except HORSE.
     */
    abstract val mountMarkerName: String

    /**
     * Runs on the main dispatcher. The SupervisorJob keeps one failed child from cancelling the
     * others, and the empty handler drops uncaught exceptions.
     */
    val mountCollisionDetectionScope = CoroutineScope(
        Dispatchers.Main +
                SupervisorJob() +
                CoroutineExceptionHandler { _, _ -> }
    )

    /**
     * Scope for the coroutine that updateAndShowMountHealthBarOnHit launches.
     */
    val mounthealthBarScope = CoroutineScope(
        Dispatchers.Main +
                SupervisorJob() +
                CoroutineExceptionHandler { _, _ -> }
    )

    open val shootWeaponNode: Node? = null
    /**
     * These emitters are handed to MountMultiVFXThrowControl by index. cleanEmitter detaches them
     * and empties the list.
     */
    open val multipleMountShootEmitter: MutableList<ParticleEmitter> = mutableListOf()
    /**
     * Key into VFXType.mapOfVFXTypeToParticleData when configureEmitter picks particle settings.
     */
    open val vfxType: VFXType = VFXType.FireArrow

    open val shootWeaponAssetAddress: String? = null
    open val shootWeaponMaterialAddress: String? = null

    open val MAX_NUM_OF_THROW_CONTROL = 3

    companion object {
        /**
         * A mount hit by the player's aim within this distance of the player becomes the target
         * of the throw.
         */
        const val maxDistCheckForMount = 100f
    }

    /**
     * cleanMounts drops this reference.
     */
    open var multiVfxThrowControl: MountMultiVFXThrowControl? = null

    /**
     * Geometries with these names get hitObjectMaterial and are never drawn. They stay in the
     * scene graph while staying invisible.
     */
    open val listOfHitObjectNodeName: MutableList<String> = mutableListOf("hitObject1", "hitObject2")

    /**
     * Loaded on first use, and then shared by every non-hit-object geometry of this mount.
     */
    val basicMountMaterial: Material by lazy {
        assetManager.loadMaterial(mountNPCMaterialAddress)
    }

    /**
     * Taken from the asset cache when it is there, otherwise loaded.
     */
    val hitObjectMaterial: Material by lazy {
        assetManager.getFromCache(MaterialKey("Materials/Generated/HitObject.j3m")) ?: assetManager.loadMaterial("Materials/Generated/HitObject.j3m")
    }

    /**
     * Walks every descendant of mountHolderNode, so the model must already be attached to it.
     * Visible geometries get tangents generated and the shared basic material. Hit-object
     * geometries get the hit material and CullHint.Always.
     */
    protected open fun mountSimpleMaterialSetter() {
        mountHolderNode.depthFirstTraversal {
            if (it is Geometry && !listOfHitObjectNodeName.contains(it.name)) {
                TangentBinormalGenerator.generate(it.mesh)
                it.material = basicMountMaterial
            } else if (it is Geometry) {
                it.material = hitObjectMaterial
                it.cullHint = Spatial.CullHint.Always
            }
        }
    }

    /**
     * Loads the model, attaches it under mountHolderNode, applies materials and registers one
     * physics control, chosen by type.
     */
    open fun initializeMounts(
        bulletAppState: BulletAppState,
    ) {
        // A cached model is cloned, a freshly loaded one is used as is
        val rootNodeForMount =
            (assetManager.getFromCache(ModelKey(mountNpcAssetAddress)) as Node?)?.clone() as Node? ?: assetManager.loadModel(mountNpcAssetAddress) as Node

        // The holder is attached to the scene and the model to the holder before
        // mountSimpleMaterialSetter runs, because that traversal starts from mountHolderNode.
        mountsRootNode.attachChild(mountHolderNode)
        mountHolderNode.attachChild(rootNodeForMount)
        mountSimpleMaterialSetter()
        val physicsSpace = bulletAppState.physicsSpace

        // HORSE and AIRAAVAT get the character control. CHARIOTS, SURYACHARIOT and PUSHPAKA get
        // the rigid body control.
        if (!(mountType == MountType.HORSE || mountType == MountType.AIRAAVAT)) {
            physicsSpace.add(mountPhysicsControl)
            mountHolderNode.addControl(mountPhysicsControl)
        }
        else {
            physicsSpace.add(mountWalkControl)
            mountHolderNode.addControl(mountWalkControl)
        }
    }

    /**
     * Seats a rider. Only boss or guard NPCs, or the node named "playerHolder", are accepted; any
     * other NPC makes this return at once. The parent is chosen by type: AIRAAVAT uses the
     * "spine.007_attachnode" child, a non-player on a HorseMount uses its spine node, and every
     * other case uses mountHolderNode.
     */
    open fun attachNpcToMount(npcAbstract: NPCAbstract, mountControl: MountControlAbstract?) {
        if (!(npcAbstract.npcGameState.isBossOrGuardType != LevelAppStateAbstract.BossAndGuardEnum.NONE || npcAbstract.holderNode.name == "playerHolder"))
            return

        // Disabling the rider's walk control stops its character physics from moving the holder
        // while it rides.
        npcAbstract.walkControl.isEnabled = false
        val horseAttachmentPosition: Vector3f?
        if (mountType == MountType.AIRAAVAT) {
            val spineNode = mountHolderNode.getChild("spine.007_attachnode") as Node
            spineNode.attachChild(npcAbstract.holderNode)
            npcAbstract.holderNode.localRotation = AiraavatMount.AiraavatMountSpineAttachmentRotation
        }
        else if (mountType == MountType.HORSE && npcAbstract.holderNode.name != "playerHolder") {
            if (this is HorseMount) {
                horseMountAttachmentSpineNode.attachChild(npcAbstract.holderNode)
                npcAbstract.holderNode.localRotation = HorseMount.horseMountSpineAttachmentRotation
            }
        }
        else { mountHolderNode.attachChild(npcAbstract.holderNode) }



        // HORSE uses the fixed HorseMount position. Other types read the marker child's local
        // translation, which is null if no child has mountMarkerName; in that case the rider's
        // translation is left unchanged.
        if (mountType == MountType.HORSE) {
            horseAttachmentPosition = HorseMount.horseMountAttachmentSpinePosition
        }
        else {
            val spineNode = mountHolderNode.getChild(mountMarkerName)
            horseAttachmentPosition = spineNode?.localTranslation
        }

        // These flags and the mount control are set whichever parent branch ran. For a HORSE that
        // is not a HorseMount, no parent is changed at all.
        npcAbstract.npcGameState.isMounted = true
        mountGameState.isAttachedToNPC = true
        npcAbstract.mountControl = mountControl

        // Only non-player riders switch to their mount clip, and only when their rig contains that
        // clip.
        if (npcAbstract.holderNode.name != "playerHolder") {
            if (npcAbstract.animControl.animClipsNames.contains(npcAbstract.mountAnimationName)) npcAbstract.animControl.setCurrentAction(
                npcAbstract.mountAnimationName
            )
        }

        // AIRAAVAT riders sit exactly at the attach node's origin, so the position read above is
        // not used for them.
        if (mountType != MountType.AIRAAVAT) {
            horseAttachmentPosition?.let { npcAbstract.holderNode.localTranslation = it }
        } else {npcAbstract.holderNode.localTranslation = Vector3f(0f, 0f, 0f)}
    }

    /**
     * Plays the rider's "mount" clip when the rig has one. Any exception thrown while looking it
     * up or setting it is ignored.
     */
    open fun attachNPCToMountHelper(npcAbstract: NPCAbstract, mountControl: MountControlAbstract?) {
        try {
            if (npcAbstract.animControl.animClipsNames.contains("mount")) npcAbstract.animControl.setCurrentAction("mount")
        }catch (e: Exception) {}
    }

    /**
     * Reverses attachNpcToMount, with the same boss, guard or player guard and the same choice of
     * parent to detach from. It then moves the rider back under the player or NPC root, resets its
     * transform, re-enables walking, clears both mounted flags and puts non-player riders into
     * "Stand".
     */
    open fun detachNPCFromMount(npcAbstract: NPCAbstract) {
        if (!(npcAbstract.npcGameState.isBossOrGuardType != LevelAppStateAbstract.BossAndGuardEnum.NONE || npcAbstract.holderNode.name == "playerHolder"))
            return

        if (mountType == MountType.AIRAAVAT) {
            val spineNode = mountHolderNode.getChild("spine.007_attachnode") as Node
            spineNode.detachChild(npcAbstract.holderNode)
        }
        else if (mountType == MountType.HORSE && npcAbstract.holderNode.name != "playerHolder") {
            if (this is HorseMount) {
                horseMountAttachmentSpineNode.detachChild(npcAbstract.holderNode)
            }
        }
        else { mountHolderNode.detachChild(npcAbstract.holderNode) }

        // Attach set a spine-relative rotation and translation, so both are reset before the
        // holder goes back to a world-level root.
        npcAbstract.holderNode.localRotation = Quaternion()
        if (npcAbstract.holderNode.name == "playerHolder") application.playerRootNode.attachChild(npcAbstract.holderNode)
        else application.npcRootNode.attachChild(npcAbstract.holderNode)
        npcAbstract.holderNode.localTranslation = Vector3f(0f, 0f, 0f)
        npcAbstract.walkControl.isEnabled = true
        npcAbstract.npcGameState.isMounted = false
        mountGameState.isAttachedToNPC = false
        if (npcAbstract.holderNode.name != "playerHolder") npcAbstract.animControl.run { setCurrentAction("Stand") }
    }

    /**
     * Stops the mount's walking motion and puts both the mount and the rider into "Stand". A rider
     * without that clip raises an exception here, which is ignored.
     */
    open fun detachNPCFromMountHelper(npcAbstract: NPCAbstract) {
        mountWalkControl?.walkDirection = Vector3f(0f, 0f, 0f)
        mountAnimControl?.run {
            setCurrentAction("Stand")
        }
        try {
            npcAbstract.animControl.setCurrentAction("Stand")
        }catch (e: Exception){}
    }

    /**
     * Converts health to a percentage clamped to 0–100. For example, 250 of 500 gives 50, 600 of
     * 500 gives 120 clamped to 100, and 0 or less gives 0. The bar is shown at the mount's world
     * position using the app camera.
     */
    open fun updateAndShowMountHealthBarOnHit(appMain: LegendsOfRaavana) {
        val healthScore = if (mountGameState.currentHealth <= 0f)
            0f
        else (mountGameState.currentHealth * 100f / mountGameState.MAX_HEALTH).let { if (it > 100) 100f else it }
        val hitObjectCoordinates = mountHolderNode.worldTranslation
        appMain.run {
            showHealthBar(healthScore.toInt(), hitObjectCoordinates, camera)
        }

        mounthealthBarScope.launch {
            // The fully qualified name makes this call go to the package-level function of the
            // same name, not to this member.
            com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.updateAndShowMountHealthBarOnHit(appMain)
        }
    }

    /**
     * Teardown order: stop the animal sounds, unseat the rider, remove the holder from the scene,
     * take both controls off the node and out of the physics space, clear emitters, and drop the
     * volley controller.
     */
    open fun cleanMounts(bulletAppState: BulletAppState, npcAbstract: NPCAbstract){
        if (this is AnimalMounts) {
            animalMountDeadAudioNode.stop()
            animalMountRunSoundNode.stop()
        }
        detachNPCFromMount(npcAbstract = npcAbstract)
        mountsRootNode.detachChild(mountHolderNode)
        mountHolderNode.removeControl(mountPhysicsControl)
        mountHolderNode.removeControl(mountWalkControl)
        val physicsSpace = bulletAppState.physicsSpace
        physicsSpace.remove(mountPhysicsControl)
        physicsSpace.remove(mountWalkControl)
        cleanEmitter()
        multiVfxThrowControl = null
    }

    /**
     * Does nothing when this mount's vfxType has no particle data. Otherwise it configures the
     * emitter, leaves it disabled, and attaches it once under "EmitterRootNode"; the hasChild
     * check prevents a duplicate attach. That child must exist under the given rootNode or the
     * cast throws.
     */
    open fun configureEmitter(_emitter: ParticleEmitter, renderManager: RenderManager? = null, rootNode: Node, materialMap: Map<VFXType, Material?>) {
        val emitterRootNode = rootNode.getChild("EmitterRootNode") as Node
        val particleData = VFXType.mapOfVFXTypeToParticleData[vfxType]
        particleData?.let {
            reconfigureEmitter(_emitter, it, materialMap)

            _emitter.setEnabled(false)

            // Effects marked one-time are preloaded by the render manager when one is given. Other
            // effects are only emptied of particles.
            if (particleData.isOneTimeEffect) renderManager?.preloadScene(_emitter)
            else _emitter.killAllParticles()

            if (!emitterRootNode.hasChild(_emitter)) emitterRootNode.attachChild(_emitter)
        }
    }

    /**
     * Copies every particle setting from effects onto the emitter and does nothing for a null
     * emitter. The material comes from materialMap by the effect's type, and the sprite sheet
     * texture is set on that material. Zero gravity and zero velocity variation make every
     * particle start with exactly initialVelocity.
     */
    open fun reconfigureEmitter(_emitter: ParticleEmitter?=null, effects: WeaponsParticleEffectsData, materialMap: Map<VFXType, Material?>) {
        _emitter?.run {
            setNumParticles(effects.numParticles)
            setMaterial(materialMap[effects.vfxType])
            val texture = (assetManager.getFromCache(TextureKey(effects.particlesSpriteSheetAddress)) as Texture?)
                ?: assetManager.loadTexture(effects.particlesSpriteSheetAddress)
            material.setTexture("Texture", texture)
            setImagesX(effects.spriteSizeX)
            setImagesY(effects.spriteSizeY)
            setStartColor(effects.startColor)
            setEndColor(effects.endColor)
            setGravity(Vector3f.ZERO)
            setLowLife(effects.lowLifetime)
            setHighLife(effects.highLifetime)
            setStartSize(effects.startSize)
            setEndSize(effects.endSize)
            particleInfluencer.initialVelocity = effects.initialVelocity
            particleInfluencer.velocityVariation = 0f
            setParticlesPerSec(effects.particlesPerSec)
            setSelectRandomImage(false)

            // DirtShockwave and FlatWarpShockwave particles lie flat with an upward normal. Every
            // other type gets a null normal, so its particles face the camera.
            setFaceNormal(if (listOf(VFXType.DirtShockwave, VFXType.FlatWarpShockwave).contains(effects.vfxType)) Vector3f.UNIT_Y.clone() else null)

            setEnabled(false)
            // The emitter is left disabled and empty, so nothing shows until a throw enables it.
            killAllParticles()
        }
    }

    /**
     * When "EmitterRootNode" is missing, nothing is detached and the emitter list is not cleared.
     */
    open fun cleanEmitter() {
        val emitterRootNode = rootNode.getChild("EmitterRootNode") as Node?

        emitterRootNode?.run {
            for (emitter in multipleMountShootEmitter) {
                detachChild(emitter)
                emitter.setEnabled(false)
            }
            multipleMountShootEmitter.clear()
        }
    }

    open fun resetMountOnNPCDeadOrSurrender(resetMarker: Int? = null) {
    }

    /**
     * The death sound is placed at the mount's pose and started only if it is not already playing,
     * so repeated calls do not restart it. The rider is unseated on every call.
     */
    open fun onMountDeadOrDamaged(npcControlAbstract: NpcControlAbstract, tpf: Float) {
        if (this is AnimalMounts) {
            if (animalMountDeadAudioNode.status != AudioSource.Status.Playing) {
                animalMountDeadAudioNode.localTranslation = mountHolderNode.localTranslation
                animalMountDeadAudioNode.localRotation = mountHolderNode.localRotation
                animalMountDeadAudioNode.play()
            }
        }
        detachNPCFromMount(npcControlAbstract.npcData)
    }

    open fun initialLoadingPosition() {}

    /**
     * Restores health and markers while keeping the current attach flag, reseats the rider if it
     * should ride by default, re-enables the physics controls, and then moves the mount back to
     * its start.
     */
    open fun resetOnRestartLevel(npcControlAbstract: NpcControlAbstract) {
        resetmountGameState(npcControlAbstract.npcData, mountGameState.isAttachedToNPC)
        if (shouldNpcBeAttachedByDefault && !mountGameState.isAttachedToNPC) attachNpcToMount(npcControlAbstract.npcData, npcControlAbstract.mountControl)

        mountPhysicsControl?.isEnabled = true
        mountWalkControl?.run {
            isEnabled = true
            walkDirection = Vector3f(0f, 0f, 0f)
        }

        // Non-animal types are placed by marker. A BOSS uses the level state's initial rotation
        // and marker, other guard types use guardMountLoadingMarkerMap, and NONE gives a null key,
        // so the position is left alone unless markersMap has a null entry.
        if (!(mountType == MountType.HORSE || mountType == MountType.AIRAAVAT)) {
            // Move the mount back to the marker configured for the boss or guard in the level state
            application.currentLevelState?.pathFindingMapsContainer?.markersMap?.let { markersMap ->
                (application.currentLevelState as MountStateInterface?)?.let { levelState ->
                    val bossOrGuardType = npcControlAbstract.npcData.npcGameState.isBossOrGuardType
                    val mountTransformationMarker = if (bossOrGuardType == LevelAppStateAbstract.BossAndGuardEnum.BOSS) {
                        mountHolderNode.localRotation = levelState.bossMountInitialRotation
                        levelState.bossMountInitialPositionMarker
                    } else if (bossOrGuardType != LevelAppStateAbstract.BossAndGuardEnum.NONE) {
                        levelState.guardMountLoadingMarkerMap[bossOrGuardType]
                    } else null

                    markersMap[mountTransformationMarker]?.let {
                        mountHolderNode.localTranslation = it
                    }
                }
            }
        } else {

            // Animal types are warped to the rider's current marker position, set to "Stand", and
            // the rider plays its mount clip if present.
            mountWalkControl?.warp(npcControlAbstract.npcData.npcGameState.currentMarkerPos)

            mountAnimControl?.run {
                setCurrentAction("Stand")
            }

            if (npcControlAbstract.npcData.animControl.animClipsNames.contains(npcControlAbstract.npcData.mountAnimationName)) npcControlAbstract.npcData.animControl.setCurrentAction(npcControlAbstract.npcData.mountAnimationName)
        }
    }

    /**
     * Copies the markers and direction from the rider's state so the mount's path starts where the
     * rider's does. previousMarker, isHitByPlayer and mountThrowHasBeenCalled keep their current
     * values.
     */
    open fun resetmountGameState(npcAbstract: NPCAbstract, attachedToNPC: Boolean = true) {
        mountGameState.apply {
            currentHealth = MAX_HEALTH
            isDead = false
            initialMarker = npcAbstract.npcGameState.initialMarkerAtStart
            currentMarker = npcAbstract.npcGameState.currentMarker
            nextMarker = npcAbstract.npcGameState.nextMarker
            currentMountDir = npcAbstract.npcGameState.currentDir
            currentMountPathLength = -1f
            mountRunTimeSinceLastMarker = 0f
            mountAccumulatedRunLengthSinceLastMarker = 0f
            isAttachedToNPC = attachedToNPC
            isShooting = false
            isOnGround = true
        }
    }

    /**
     * Returns a random neighbour of currentMarker. It returns null when the map has no entry, and
     * random() throws if the neighbour array is empty.
     */
    open fun findMountNextPathMarker(pathConnectivityMap: Map<Int, Array<Int>>, currentMarker: Int?): Int? {
        return pathConnectivityMap[currentMarker]?.random()
    }

    enum class MountType(type: Int) {
        HORSE(0),
        AIRAAVAT(1),
        CHARIOTS(2),
        SURYACHARIOT(3),
        PUSHPAKA(4);

        /**
         * Tests the argument, not the constant it is called on.
         */
        fun isMountAnimalType(mountType: MountType): Boolean {
            return mountType == HORSE || mountType == AIRAAVAT
        }

        /**
         * CHARIOTS has no branch of its own, so it falls into else and gets the same horse assets
         * as HORSE.
         */
        fun getAssetAndMaterialAddressFromMountType(mountType: MountType): Pair<String, String> {
            return when (mountType) {
                HORSE ->
                    Pair("Models/Kubera Lanka/LevelNpc/KuberaHorsesWithSaddle.j3o", "Materials/Generated/Kubera Lanka/KuberaHorses.j3m")
                AIRAAVAT -> Pair("Models/Swarga Lok/IndraLok/LevelNpc/Airaavat.j3o", "Materials/Generated/Swarga Lok/Indra Lok/Airaavat.j3m")
                PUSHPAKA -> Pair("Models/Kubera Lanka/LevelNpc/KuberaPushpaka.j3o", "Materials/Generated/Kubera Lanka/Pushpaka.j3m")
                SURYACHARIOT -> Pair("Models/Swarga Lok/IndraLok/LevelNpc/SuryaDevaChariot.j3o", "Materials/Generated/Swarga Lok/Indra Lok/SuryaDevaChariot.j3m")
                else -> {
                    Pair("Models/Kubera Lanka/LevelNpc/KuberaHorsesWithSaddle.j3o", "Materials/Generated/Kubera Lanka/KuberaHorses.j3m")
                }
            }
        }
    }

    /**
     * Holds one MountThrowableControl per throw in a volley. Emitters are paired with throws by
     * index, and throws beyond the emitter list's size get no emitter.
     */
    class MountMultiVFXThrowControl(
        private val application: LegendsOfRaavana,
        val numOfThrows: Int,
        val throwVfxType: VFXType,
        private val shootEmitterList: List<ParticleEmitter>,
    ) {
        val listOfThrowableControl: MutableList<MountThrowableControl> = mutableListOf()

        /**
         * Builds the throwables only while the list is empty, so repeated calls do nothing. Each
         * one is a DANDAARROWTHROW at speed 160, and constructing it attaches its node under
         * throwableRootNode.
         */
        fun createThrowables(assetName: String?, materialForNodeName: String?, mountNPCAbstract: MountNPCAbstract) {
            if (listOfThrowableControl.isEmpty()) {
                for (i in 0 until numOfThrows) {
                    val emitter = if (i < shootEmitterList.size) shootEmitterList[i] else null
                    listOfThrowableControl.add(
                        MountThrowableControl(
                            assetName = assetName,
                            materialForNodeName = materialForNodeName,
                            mountNPCAbstract,
                            application = application,
                            currentThrowableType = ThrowableControl.ThrowableType.DANDAARROWTHROW,
                            currentSpeedFactor = MountThrowableControl.mounttVFXThrowableSpeedFactor,
                            VFXemitter = emitter,
                        )
                    )

                }
            }
        }

        /**
         * Out-of-range indexes are ignored. The launch delay grows with the index: index 0 starts
         * at once, and index 2 waits 2 × 0.2 = 0.4 s. Setting mountCollisionDataConfigured is
         * required before isCurrentThrowInProgress can report true.
         */
        fun configureThrowableDirectionAndTarget(
            index: Int,
            launchPos: Vector3f,
            direction: Vector3f? = null,
            closestCollisionPairOnShoot: Pair<Pair<Boolean, Float>?, Vector3f?>? = null,
            targetNPCHolder: Node? = null,
            targetNPCGameState: NPCGameState? = null,
        ) {
            if (index < 0 || index >= listOfThrowableControl.size) return
            listOfThrowableControl[index].let {
                it.currentLaunchPosition = launchPos
                it.mountThrowHasBeenCalled = false
                it.currentThrowDir = direction
                it.closestCollisionPairOnShoot = closestCollisionPairOnShoot
                it.targetNPCHolderNode = targetNPCHolder
                it.targetNPCGameState = targetNPCGameState
                it.mountCollisionDataConfigured = true
                it.delayBeforeEachLaunch = index * multiThrowLaunchInterval
            }
        }

        /**
         * Starts every throwable not yet started. startThrow skips any throwable that lacks a
         * launch position or direction, but the mount's flag is set either way.
         */
        fun shootMultiThrowables(mountNPCAbstract: MountNPCAbstract) {
            for (i in listOfThrowableControl) {
                if (!i.mountThrowHasBeenCalled) i.startThrow()
            }
            mountNPCAbstract.mountGameState.mountThrowHasBeenCalled = true
        }

        /**
         * Returns true when no throwable is in progress, including when the list is empty.
         */
        fun isMultiThrowCompleted(): Boolean {
            var result = true
            for (i in listOfThrowableControl) {
                if (result && i.isCurrentThrowInProgress()) result = false
            }
            return result
        }

        fun cleanMultiThrowControl() {
            for (i in listOfThrowableControl) {
                i.cleanThrowControl()
            }
        }

        companion object {
            private const val MultiThrowLaunchInterval: Float = 0.2f
            val multiThrowLaunchInterval: Float
                get() = MultiThrowLaunchInterval
        }

    }
    /**
     * One projectile: a node holding either a model or an empty placeholder, an optional emitter,
     * and a per-frame ThrowControl. Its lifecycle runs through construction, setting the launch
     * and target fields, startThrow, per-frame updates, resetForNextThrow, and finally
     * cleanThrowControl.
     */
    class MountThrowableControl(
        val assetName: String? = null,
        val materialForNodeName: String? = null,
        private val mountNPCAbstract: MountNPCAbstract,
        private val application: LegendsOfRaavana,
        val currentThrowableType: ThrowableControl.ThrowableType,
        val currentSpeedFactor: Float,
        val initialThrowAlignment: Quaternion? = null,
        var VFXemitter: ParticleEmitter? = null,
    ) {
        /**
         * Seconds since motion began. Zero means not yet moving; throwSimple uses that to place
         * the node at the launch position, and the delay countdown runs only while it is zero.
         */
        private var timeSinceLaunch: Float = 0f
        var targetPosition: Vector3f? = null
            private set

        var currentLaunchPosition: Vector3f? = null
        var targetNPCHolderNode: Node? = null
        var targetNPCGameState: NPCGameState? = null
        var mountThrowHasBeenCalled: Boolean = false
        var mountCollisionDataConfigured = false
        /**
         * Only the second element, the hit point, is read here. It is copied into targetPosition
         * on the first moving frame.
         */
        var closestCollisionPairOnShoot: Pair<Pair<Boolean, Float>?, Vector3f?>? = null
        /**
         * Height of the hit point above the target holder's origin, so a stuck projectile keeps
         * that height as the target moves.
         */
        var npcAttachYHeight: Float = 0f
            private set

        var currentThrowDir: Vector3f? = null
        var isAttachedToNPCOnHit = false
            private set
        /**
         * -1 means no estimate. In that case a non-player target is never hit by time.
         */
        var estimatedTimeToHit: Float = -1f
        var delayBeforeEachLaunch: Float = 0f
        /**
         * With an asset, the cached model is cloned, or a fresh one is loaded, and tangents are
         * generated. Without one, an empty node gets a unique name starting with
         * emptyNodeNameBase, which initializeThrowControl checks to skip material assignment.
         */
        val node by lazy {
            if (assetName != null) {
                // A cached model is cloned, a freshly loaded one is used as is
                val rootNodeForThrowable = ((application.assetManager.getFromCache(ModelKey(assetName)) as Node?)?.clone() ?: application.assetManager.loadModel(assetName) as Node) as Node
                rootNodeForThrowable.depthFirstTraversal {
                    if (it is Geometry) {
                        TangentBinormalGenerator.generate(it.mesh)
                    }
                }
                rootNodeForThrowable
            } else {
                val emptyNode = Node("${emptyNodeNameBase}${UUID.randomUUID()}")
                emptyNode
            }
        }

        val materialForNode: Material? by lazy {
            if (materialForNodeName == null) null
            else {
                application.assetManager.getFromCache(MaterialKey(materialForNodeName)) as Material? ?: application.assetManager.loadMaterial(materialForNodeName)
            }
        }

        /**
         * Runs on construction, so the node is created, hidden and attached before any throw is
         * configured.
         */
        init {
            initializeThrowControl()
        }
        /**
         * Keeps the node hidden until startThrow and attaches it under throwableRootNode. The
         * getControl check means calling this again does not add a second ThrowControl.
         */
        fun initializeThrowControl() {
            node.cullHint = Spatial.CullHint.Always
            if (initialThrowAlignment != null) node.localRotation = Quaternion.ZERO

            application.throwableRootNode.attachChild(node)

            if (materialForNode != null && !(node.name.contains(emptyNodeNameBase))) node.depthFirstTraversal {
                if (it is Geometry) {
                    it.material = materialForNode
                }
            }

            if (node.getControl(ThrowControl::class.java) == null) {
                val throwControl = ThrowControl()
                throwControl.isEnabled = false
                node.addControl(throwControl)
            }
        }

        /**
         * resetForNextThrow must run before removeControl, because it looks up the ThrowControl to
         * disable it.
         */
        fun cleanThrowControl() {
            resetForNextThrow()
            node.removeControl(ThrowControl::class.java)
            application.throwableRootNode.detachChild(node)
            VFXemitter?.killAllParticles()
            VFXemitter?.setEnabled(false)

        }

        /**
         * An inner class, so it reads and writes the enclosing throwable's fields directly.
         */
        private inner class ThrowControl : AbstractControl() {

            /**
             * Each frame does one of three things. After 4 s it resets. While the launch delay is
             * positive it waits. Otherwise it picks up the target, checks for a hit, and then
             * either follows the target after a hit or advances the projectile.
             */
            override fun controlUpdate(tpf: Float) {
                if (timeSinceLaunch > MAX_THROW_DURATION) {
                    resetForNextThrow()
                }
                else if (delayBeforeEachLaunch <= 0f) {

                    if (closestCollisionPairOnShoot != null) {
                        // Deep-cloned so later changes to the shoot pair's vector do not move the
                        // target. The pair is cleared so this copy happens only once.
                        targetPosition = Cloner.deepClone(closestCollisionPairOnShoot!!.second)
                        closestCollisionPairOnShoot = null
                    }

                    // For a player target, the holder's first child is used when the player is
                    // mounted or its state is unknown; otherwise the holder itself is used. A
                    // missing target gives infinity, which never passes the proximity test.
                    val distanceToTarget = if (targetNPCHolderNode?.name == "playerHolder" ) {
                        if (targetNPCGameState == null || targetNPCGameState!!.isMounted) targetNPCHolderNode?.getChild(0)?.worldTranslation?.distance(node.localTranslation) ?: Float.POSITIVE_INFINITY
                        else targetNPCHolderNode?.localTranslation?.distance(node.localTranslation) ?: Float.POSITIVE_INFINITY
                    }
                    else targetPosition?.distance(node.localTranslation) ?: Float.POSITIVE_INFINITY

                    // At speed 160, the stop distance is 160 × 0.0288 = 4.608 for non-player
                    // targets and 160 × 0.019 = 3.04 for the player.
                    val distanceFactorToStopThrow = if (targetNPCHolderNode?.name != "playerHolder") currentSpeedFactor * 0.0288f else currentSpeedFactor * 0.019f

                    // Non-player targets are hit by the estimated time, everything else by proximity
                    if (!isAttachedToNPCOnHit && (if (targetNPCHolderNode != null && targetNPCHolderNode?.name != "playerHolder") estimatedTimeToHit != -1f && timeSinceLaunch >= estimatedTimeToHit
                        else distanceToTarget != Float.POSITIVE_INFINITY && distanceToTarget <= distanceFactorToStopThrow)) {
                        // On the hit frame the flag is set and time advances, but the node does
                        // not move until the next frame.
                        isAttachedToNPCOnHit = true
                        timeSinceLaunch += tpf
                    }
                    else if (currentLaunchPosition != null && currentThrowDir != null) {

                        // On the first frame after a hit with a stored target position, the node
                        // snaps to it, the height offset is recorded, damage is applied, and time
                        // jumps to 2 s. The projectile then stays stuck for about 2 more seconds
                        // before the 4 s reset.
                        if (isAttachedToNPCOnHit) {
                            targetPosition?.let { targetPos ->
                                node.localTranslation = targetPos.clone()
                                if (targetNPCHolderNode != null && targetNPCHolderNode?.name != "playerHolder" ) npcAttachYHeight = targetPos.y - targetNPCHolderNode!!.localTranslation.y
                                targetNPCGameState?.let { gameState ->
                                    gameState.isHitByPlayerOrNPC = true
                                    gameState.hitAnimToBePlayed = "HitThrowVFX"
                                    // When the player is the target and has armour donned with its
                                    // health known, the armour takes the damage instead of the
                                    // player's health. Health is reduced
                                    // only while it is above 0 and the target is not dead.
                                    if (targetNPCHolderNode?.name == "playerHolder" && application.gameplayViewModel.isArmourDonned && application.gameplayViewModel.currentDonnedArmourHealth.value != null) application.updateArmourHealthHelper(mountNPCAbstract.mountGameState.damageInflictedOnPlayer)
                                    else if (gameState.currentHealth > 0 && !gameState.isDead) {
                                        // With the default 150 damage, 500 health becomes 350. The
                                        // score is then computed from the player character's own
                                        // state, for example 350 × 100 / 500 = 70.
                                        gameState.currentHealth -= mountNPCAbstract.mountGameState.damageInflictedOnPlayer
                                        val playerGameState = application.playerCharacterControl.npcData.npcGameState
                                        application.gameplayViewModel.setCurrentPlayerHealthScore((playerGameState.currentHealth * 100f / playerGameState.MAX_HEALTH).toInt(), null)
                                    }
                                }
                                targetPosition = null
                                timeSinceLaunch = MAX_THROW_DURATION * 0.5f
                            }

                            // A player target carries the projectile 1.5 units up. It follows the
                            // first child when the player is mounted and falls back to the holder
                            // if that lookup throws.
                            if (targetNPCHolderNode?.name == "playerHolder") {
                                targetNPCGameState?.let { gameState ->
                                    node.localTranslation = if (gameState.isMounted) {
                                        try {
                                            targetNPCHolderNode?.getChild(0)?.worldTranslation?.add(0f, 1.5f, 0f)
                                        } catch (e: Exception) {
                                            targetNPCHolderNode?.localTranslation?.add(0f, 1.5f, 0f)
                                        }
                                    } else {
                                        targetNPCHolderNode?.localTranslation?.add(
                                            0f,
                                            1.5f,
                                            0f
                                        )
                                    }
                                }
                            }
                            else {
                                // Non-player targets carry the projectile at the recorded hit
                                // height, using the same choice between first child and holder.
                                targetNPCGameState?.let { gameState ->
                                    node.localTranslation = if (gameState.isMounted) {
                                        try {
                                            targetNPCHolderNode?.getChild(0)?.worldTranslation?.add(0f, npcAttachYHeight, 0f)
                                        } catch (e: Exception) {
                                            targetNPCHolderNode?.localTranslation?.add(0f, npcAttachYHeight, 0f)
                                        }
                                    } else {
                                        targetNPCHolderNode?.localTranslation?.add(0f, npcAttachYHeight, 0f)
                                    }
                                }
                            }
                        }
                        else {
                            // The clamp applies only to movement, for example a 0.05 s frame moves
                            // as if 0.028 s had passed, which is 4.48 units at speed 160. Time
                            // below still advances by the real tpf.
                            val tpf = if (tpf > 0.028f) 0.028f else tpf
                            when(currentThrowableType) {
                                ThrowableControl.ThrowableType.DANDAARROWTHROW -> {
                                    throwSimple(tpf)
                                }
                                ThrowableControl.ThrowableType.ROTATINGTHROW -> throwRotating(tpf)
                                ThrowableControl.ThrowableType.CHAKRATHROW -> throwChakra(tpf)
                                else -> {}
                            }
                        }

                        timeSinceLaunch += tpf
                    }
                }

                // The launch delay counts down only before motion starts, so it cannot change once
                // the projectile is in flight.
                if (delayBeforeEachLaunch > 0f && timeSinceLaunch == 0f) delayBeforeEachLaunch -= tpf
            }

            override fun controlRender(rm: RenderManager, vp: ViewPort) {}

            /**
             * The first moving frame places the node at the launch position. Each later frame adds
             * the normalized direction times speed × tpf, for example 160 × 0.016 = 2.56 units.
             */
            private fun throwSimple(tpf: Float) {
                if (timeSinceLaunch == 0f) node.localTranslation = currentLaunchPosition
                else node.localTranslation = node.localTranslation.add(currentThrowDir!!.normalize().mult(currentSpeedFactor * tpf))
            }

            /**
             * Spins about X at 720°/s, which is 11.52° in a 0.016 s frame.
             */
            private fun throwRotating(tpf: Float) {
                throwSimple(tpf)
                node.rotate(throwableRotationInDegreeFactor * tpf * FastMath.DEG_TO_RAD, 0f, 0f)
            }

            /**
             * Spins about Y at 7200°/s, ten times the rotating throw's rate.
             */
            private fun throwChakra(tpf: Float) {
                throwSimple(tpf)
                node.rotate(0f, throwableChakraRotationInDegreeFactor * tpf * FastMath.DEG_TO_RAD, 0f)
            }

        }

        /**
         * Returns the projectile to its idle state. It is re-parented under throwableRootNode,
         * cleared of target and launch data, its emitter is disabled, emptied and detached, and it
         * is hidden, zeroed and has its control disabled. After this, isCurrentThrowInProgress
         * reports false.
         */
        fun resetForNextThrow() {
            targetNPCHolderNode?.detachChild(node)
            targetNPCHolderNode = null
            targetNPCGameState = null
            if (!application.throwableRootNode.hasChild(node)) application.throwableRootNode.attachChild(node)

            closestCollisionPairOnShoot = null
            currentLaunchPosition = null // Reset current launch position
            targetPosition = null // Reset target position
            currentThrowDir = null
            VFXemitter?.run {
                setEnabled(false)
                killAllParticles()
                if (VFXemitter != null) node.detachChild(VFXemitter)
                localTranslation = Vector3f(0f, 0f, 0f)
            }

            node.cullHint = Spatial.CullHint.Always
            timeSinceLaunch = 0f // Reset time since launch
            estimatedTimeToHit = -1f
            delayBeforeEachLaunch = 0f
            isAttachedToNPCOnHit = false
            npcAttachYHeight = 0f
            node.localTranslation = Vector3f(0f, 0f, 0f)
            node.localRotation = Quaternion.IDENTITY
            node.getControl(ThrowControl::class.java).isEnabled = false
            mountThrowHasBeenCalled = false
            mountCollisionDataConfigured = false
        }

        /**
         * Does nothing without both a launch position and a direction. The emitter is attached to
         * the node in local space so its particles travel with the projectile.
         */
        fun startThrow() {
            if (currentLaunchPosition != null && currentThrowDir != null) {
                VFXemitter?.run {
                    node.attachChild(VFXemitter)
                    setInWorldSpace(false)
                    setEnabled(true)
                    emitAllParticles()
                }

                // Points the node along the throw direction with Y as up. initialThrowAlignment,
                // when given, is applied after that.
                node.localRotation = Quaternion().lookAt(currentThrowDir, Vector3f.UNIT_Y)
                if (initialThrowAlignment != null) node.localRotation = node.localRotation.mult(initialThrowAlignment)

                node.cullHint = Spatial.CullHint.Dynamic
                node.getControl(ThrowControl::class.java).isEnabled = true
                timeSinceLaunch = 0f // Reset time since launch at start
                isAttachedToNPCOnHit = false
                mountThrowHasBeenCalled = true
            }
        }

        /**
         * All four conditions are set by configure and start and cleared by resetForNextThrow, so
         * a finished or reset throw is not counted as in progress.
         */
        fun isCurrentThrowInProgress(): Boolean {
            return currentLaunchPosition != null && currentThrowDir != null && mountThrowHasBeenCalled && mountCollisionDataConfigured
        }

        companion object {
            const val playerMovementMarginToAvoidHit = 1f
            /**
             * Upper limit on a throw's lifetime in seconds, after which ThrowControl resets it.
             */
            const val MAX_THROW_DURATION: Float = 4f
            const val mounttVFXThrowableSpeedFactor: Float = 160f
            const val mounttChakraThrowableSpeedFactor: Float = 180f
            const val emptyNodeNameBase: String = "EmptyVFXNode"
            const val throwableRotationInDegreeFactor: Float = 720f
            const val throwableChakraRotationInDegreeFactor: Float = 7200f
            const val throwableNPCOwner: String = "NPC"
        }
    }
}
