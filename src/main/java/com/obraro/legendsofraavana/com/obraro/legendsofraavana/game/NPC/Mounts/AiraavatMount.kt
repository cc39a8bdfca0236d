/*
 * Defines the Airaavat boss mount. It is an animal mount that loads its model into a holder node,
 * moves with a BetterCharacterControl and plays run and death sounds. initializeMounts runs the
 * parent setup and prepares a one-particle emitter. It then places the mount at the level's boss
 * start marker through initialLoadingPosition. Attaching a rider copies the mount's current and
 * next markers into the rider's game state, and resetOnRestartLevel restores health, markers,
 * physics, position, sounds and animations. Several lazy members read the first child of the
 * holder node's first child, so the model must already sit there when they are first used.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts

import com.jme3.anim.AnimComposer
import com.jme3.anim.SkinningControl
import com.jme3.asset.AssetManager
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.audio.AudioSource
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.control.BetterCharacterControl
import com.jme3.effect.ParticleEmitter
import com.jme3.effect.ParticleMesh
import com.jme3.math.FastMath
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.walkDirection
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.AiraavatControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.MountControlAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.IndraLokAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.Mounts.MountStateInterface
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract

class AiraavatMount(
    application: LegendsOfRaavana,
    assetManager: AssetManager,
    rootNode: Node,
    mountsRootNode: Node,
    shouldNpcBeAttachedByDefault: Boolean
) : MountNPCAbstract(
    application,
    assetManager,
    rootNode,
    mountsRootNode,
    shouldNpcBeAttachedByDefault
), AnimalMounts {
    override val mountType = MountType.AIRAAVAT
    override val mountHolderNode = Node("AiraavatMountHolder$this")
    override val mountNpcAssetAddress = "Models/Swarga Lok/IndraLok/LevelNpc/Airaavat.j3o"
    override val mountNPCMaterialAddress =
        "Materials/Generated/Swarga Lok/Indra Lok/Airaavat.j3m"
    override val mountMarkerName = AiraavatMountMarkerName
    /**
     * Reads the AnimComposer from the first child of the holder's first child. A missing child at
     * either step yields null, and the result is cached on first use.
     */
    override val mountAnimControl: AnimComposer? by lazy {
        mountHolderNode.getChild(0)?.let {
            (it as Node).getChild(0)?.getControl(AnimComposer::class.java)
        }
    }
    override val mountGameState = MountGameState(MAX_HEALTH = 6000f)
    override val runAnimName = "Run"
    override val standAnimName = "Stand"
    override val walkAnimName = "Walk"
    /**
     * Reads the same nested child as mountAnimControl but without null checks, so the holder must
     * already contain the model when this is first read.
     */
    override val skeletonControl: SkinningControl by lazy {
        (mountHolderNode.getChild(0) as Node).getChild(0)
            .getControl(SkinningControl::class.java)
    }
    override val vfxType = VFXType.FlatWarpShockwave

    /**
     * Each marker leads to exactly one next marker. From 80 the chain runs 78, 79, 73, 71, 72, 81,
     * 68, 67, 69 and then back to 78, while 82 joins the chain at 81.
     */
    val airaavatPathMap: Map<Int, Array<Int>> = mapOf(
        80 to arrayOf(78),
        78 to arrayOf(79),
        79 to arrayOf(73),
        73 to arrayOf(71),
        71 to arrayOf(72),
        72 to arrayOf(81),
        81 to arrayOf(68),
        82 to arrayOf(81),
        68 to arrayOf(67),
        67 to arrayOf(69),
        69 to arrayOf(78)
    )
    /**
     * Computed once at construction and falls back to marker 80 when currentLevelState is null.
     * resetmountGameState uses this stored value rather than rereading the level.
     */
    val airaavatInitialMarker =
        (application.currentLevelState as MountStateInterface?)?.bossMountInitialPositionMarker ?: 80
    /**
     * Emitter with a single triangle particle.
     */
    val airaavatParticleEmitter: ParticleEmitter by lazy {
        ParticleEmitter(
            AiraavatEmitterName,
            ParticleMesh.Type.Triangle, 1
        )
    }

    val damageToAiraavat = 100f

    val airaavatBlastRadius = 80f

    /**
     * Per BetterCharacterControl's constructor, this is a capsule of radius 2.85 and height 7 with
     * mass 8000.
     */
    override val mountWalkControl: BetterCharacterControl? by lazy {
        BetterCharacterControl(2.85f, 7f, 8000f)
    }
    override val listOfHitObjectNodeName = mutableListOf("hitObject1")
    /**
     * Cleared to 0 on every level restart.
     */
    var airaavatDetachTime = 0f
    override val animalMountRunSoundNode: AudioNode by lazy {
        AudioNode(assetManager, airaavatRunSoundFileName, AudioData.DataType.Buffer)
    }
    override val animalMountDeadAudioNode: AudioNode by lazy {
        AudioNode(assetManager, airaavatDeadSoundFileName, AudioData.DataType.Buffer)
    }

    override fun initializeMounts(bulletAppState: BulletAppState) {
        super.initializeMounts(bulletAppState)
        configureEmitter(
            _emitter = airaavatParticleEmitter,
            renderManager = application.renderManager,
            rootNode = rootNode,
            materialMap = application.materialForEachVFXType
        )
        // Assigned after configureEmitter, so any end size that call sets is replaced by 120.
        airaavatParticleEmitter.endSize = AiraavatEmitterEndSize
        initialLoadingPosition()
    }

    override fun initialLoadingPosition() {
        // Outside the Indra Lok level state this returns at once and leaves the mount where it is.
        val levelState = application.currentLevelState as? IndraLokAppState ?: return
        val airaavatLocation =
            levelState.pathFindingMapsContainer.markersMap[levelState.bossMountInitialPositionMarker]
        mountGameState.apply {
            initialMarker = levelState.bossMountInitialPositionMarker
            currentMarker = initialMarker
            nextMarker = null
        }
        // Warps straight to the start marker's position. The mount faces -X (with a slight -Z)
        // only when starting at marker 82 and faces +X otherwise.
        mountWalkControl?.warp(airaavatLocation)
        mountWalkControl?.viewDirection =
            if (levelState.bossMountInitialPositionMarker == 82) Vector3f(-1f, 0f, -0.25f) else
                Vector3f(1f, 0f, 0.25f)
    }

    override fun attachNpcToMount(npcAbstract: NPCAbstract, mountControl: MountControlAbstract?) {
        super.attachNpcToMount(npcAbstract, mountControl)

        attachNPCToMountHelper(npcAbstract, mountControl)

        // Sync the NPC's markers with the mount's
        npcAbstract.npcGameState.apply {
            currentMarker = mountGameState.currentMarker
            nextMarker = mountGameState.nextMarker
        }


        // Each time a rider is attached, both sounds are set positional and non-looping, audible
        // up to 250 units at volume 2.
        animalMountDeadAudioNode.apply {
            isPositional = true
            isLooping = false
            maxDistance = 250f
            volume = 2f
        }
        animalMountRunSoundNode.apply {
            isPositional = true
            isLooping = false
            maxDistance = 250f
            volume = 2f
        }
    }

    override fun attachNPCToMountHelper(
        npcAbstract: NPCAbstract,
        mountControl: MountControlAbstract?
    ) {
        super.attachNPCToMountHelper(npcAbstract, mountControl)

        // Switches to the stand clip only when stand is not already the current action, so a
        // running stand action is left as it is.
        mountAnimControl?.apply {
            if (currentAction != action(standAnimName)) {
                setCurrentAction(standAnimName)
            }
        }
    }


    override fun detachNPCFromMount(npcAbstract: NPCAbstract) {
        super.detachNPCFromMount(npcAbstract)

        detachNPCFromMountHelper(npcAbstract)
    }

    override fun onMountDeadOrDamaged(npcControlAbstract: NpcControlAbstract, tpf: Float) {
        super.onMountDeadOrDamaged(npcControlAbstract, tpf)
        // The status check keeps the death sound from being started again while it is still
        // playing. The run sound is stopped on every call.
        if (animalMountDeadAudioNode.status != AudioSource.Status.Playing)
            animalMountDeadAudioNode.play()
        animalMountRunSoundNode.stop()
    }

    override fun resetOnRestartLevel(npcControlAbstract: NpcControlAbstract) {

        // Resets health and markers first, passing the current attachment flag so it carries over.
        // A rider that is not attached is then reattached through attachNpcToMount.
        resetmountGameState(npcControlAbstract.npcData, mountGameState.isAttachedToNPC)
        if (!mountGameState.isAttachedToNPC) {
            attachNpcToMount(npcControlAbstract.npcData, npcControlAbstract.mountControl)
        }
        airaavatDetachTime = 0f

        // Re-enables physics and zeroes the walk direction so the mount begins the restarted level
        // standing still.
        mountPhysicsControl?.isEnabled = true
        mountWalkControl?.isEnabled = true
        mountWalkControl?.walkDirection = Vector3f(0f, 0f, 0f)

        // Outside Indra Lok everything below is skipped, including stopping the sounds, the warp
        // to the start marker and the animation reset.
        val levelState = application.currentLevelState as? IndraLokAppState ?: return
        animalMountDeadAudioNode.stop()
        animalMountRunSoundNode.stop()
        (levelState.bossMountControl as? AiraavatControl)?.apply {
            mountAlignmentCompleted = true
            newViewDirection = null
        }

        // Replaces the marker that resetmountGameState took from airaavatInitialMarker with the
        // level's boss start marker, then copies it to the rider.
        mountGameState.apply {
            currentMarker = levelState.bossMountInitialPositionMarker
            nextMarker = null
            mountRunTimeSinceLastMarker = 0f
            mountAccumulatedRunLengthSinceLastMarker = 0f
        }
        npcControlAbstract.npcData.npcGameState.apply {
            currentMarker = mountGameState.currentMarker
            nextMarker = mountGameState.nextMarker
        }

        val mountLoc =
            levelState.pathFindingMapsContainer.markersMap[mountGameState.currentMarker]
        mountWalkControl?.warp(mountLoc)

        // Uses the same facing rule as initialLoadingPosition: -X for marker 82 and +X for any
        // other marker.
        mountWalkControl?.viewDirection =
            if (mountGameState.currentMarker != 82) Vector3f(1f, 0f, 0.25f) else Vector3f(
                -1f,
                0f,
                -0.25f
            )

        mountAnimControl?.setCurrentAction(standAnimName)
        // The rider's mount animation is set only when the rider's clip list contains that name.
        if (npcControlAbstract.npcData.animControl.animClipsNames.contains(npcControlAbstract.npcData.mountAnimationName))
            npcControlAbstract.npcData.animControl.setCurrentAction(npcControlAbstract.npcData.mountAnimationName)
    }

    /**
     * Restores full health and the construction-time start marker and clears path and timing
     * progress. The attachment flag is set to whatever the caller passes.
     */
    override fun resetmountGameState(npcAbstract: NPCAbstract, attachedToNPC: Boolean) {
        mountGameState.apply {
            currentHealth = MAX_HEALTH
            isDead = false
            initialMarker = airaavatInitialMarker
            currentMarker = initialMarker
            nextMarker = null
            currentMountDir = null
            currentMountPathLength = -1f
            mountRunTimeSinceLastMarker = 0f
            mountAccumulatedRunLengthSinceLastMarker = 0f
            isAttachedToNPC = attachedToNPC
            isShooting = false
            isOnGround = true
        }
    }

    companion object {
        const val AiraavatEmitterName = "AiraavtaEmitterName"
        const val AiraavatEmitterEndSize = 120f
        const val AiraavatMountAttachmentSpineName = "spine.007_attachnode"
        const val AiraavatMountMarkerName = "ElephantMountOriginMarker.001"
        const val airaavatRunSoundFileName = "Sounds/ElephantTrumpet.ogg"

        const val airaavatDeadSoundFileName = "Sounds/ElephantDeadSound.ogg"

        /**
         * A rotation of minus a quarter turn about the X axis.
         */
        val AiraavatMountSpineAttachmentRotation: Quaternion =
            Quaternion().fromAngleAxis(-FastMath.HALF_PI, Vector3f.UNIT_X)
        val AiraavatMountAttachmentSpinePosition = Vector3f(0f, 0f, 0f)
    }
}
