/*
 * Builds a flying chariot mount that sits on a kinematic rigid body and is placed on numbered
 * markers. initializeMounts loads the model, cloning the cached copy when there is one, and hangs
 * it under a holder node in the mounts root. It then gives that node a compound box shape and
 * physics control, and sets up the shoot emitters and the positional sounds. Movement is described
 * as a graph of marker positions with adjacency maps for the routes outside, toward the palace,
 * inside it and back out. Attach, detach and clean call the base class first and then reset
 * animations or stop audio. initializeMounts must run first, since the other methods move the
 * holder node and use the physics control it registers.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts

import com.jme3.anim.AnimComposer
import com.jme3.asset.AssetManager
import com.jme3.asset.ModelKey
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.audio.AudioSource
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.CompoundCollisionShape
import com.jme3.bullet.control.RigidBodyControl
import com.jme3.effect.ParticleEmitter
import com.jme3.effect.ParticleMesh
import com.jme3.math.FastMath
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.MountControlAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.SpecialWeapons.SuryaChariotRigidBodyControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.Mounts.MountStateInterface
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract

class SuryaChariotMount(application: LegendsOfRaavana, assetManager: AssetManager, rootNode: Node, mountsRootNode: Node, shouldNpcBeAttachedByDefault: Boolean) : MountNPCAbstract(application, assetManager, rootNode, mountsRootNode, shouldNpcBeAttachedByDefault) {

    override var mountAnimControl: AnimComposer? = null
        private set
    override val mountType: MountType = MountType.SURYACHARIOT
    override val mountNpcAssetAddress = "Models/Swarga Lok/IndraLok/LevelNpc/SuryaDevaChariot.j3o"
    override val mountNPCMaterialAddress = "Materials/Generated/Swarga Lok/Indra Lok/SuryaDevaChariot.j3m"
    override val mountHolderNode = Node("SuryaChariotHolder$this")
    override val mountGameState = MountGameState(MAX_HEALTH = 6000f)
    override val mountMarkerName: String = SuryaDevaMountMarkerName
    /**
     * Walks fixed child indices: the holder's first child (the model attached in
     * initializeMounts), then its first child, then that node's second child. If this is read
     * before the model is attached, a cast fails. Being lazy, the first result is kept even if the
     * model is later replaced.
     */
    val chakraNode: Spatial by lazy { ((mountHolderNode.getChild(0) as Node).getChild(0) as Node).getChild(1) }
    val mountCollisionShape = CompoundCollisionShape()
    /**
     * Its first read is in initializeMounts, after the box child shape has been added, so the
     * control is built around the filled compound shape.
     */
    override val mountPhysicsControl: RigidBodyControl? by lazy { SuryaChariotRigidBodyControl(mountCollisionShape, SuryaDevaMountMass) }
    var mountYAxisAngleInRadian = 0f
    var mountTiltAngleInRadian = 0f
    var chariotDetachTime = 0f

    /**
     * World positions keyed by marker number; 1 to 7 are keys of the outside route maps and 8 to
     * 12 of the palace maps.
     */
    val chariotMarkerMap = mapOf(
        1 to Vector3f(784.843f, 467.3494f, -2288.545f),
        2 to Vector3f(854.7092f, 503.1159f, -2259.0544f),
        3 to Vector3f(766.038f, 516.9909f, -2128.65f),
        4 to Vector3f(652.5025f, 525.314f, -2059.802f),
        5 to Vector3f(454.0421f, 514.3726f, -2193.5708f),
        6 to Vector3f(495.7078f, 525.314f, -2398.61f),
        7 to Vector3f(658.731f, 535.4564f, -2333.5076f),
        8 to Vector3f(749.6097f, 485.1366f, -2333.4744f),
        9 to Vector3f(708.3098f, 485.1366f, -2350.4648f),
        10 to Vector3f(686.6143f, 485.1366f, -2411.3691f),
        11 to Vector3f(639.8253f, 485.1366f, -2375.0356f),
        12 to Vector3f(594.0817f, 485.1366f, -2377.6497f),
    )

    /**
     * Every entry is a key of chariotMarkerMap, so the lookups that use a random pick never return
     * null.
     */
    val chariotInitialMarkerList = listOf(1, 8, 12)

    /**
     * Each key lists the markers reachable next; for example, from 2 the chariot may go to 3 or 4.
     */
    val chariotPathOutside = mapOf(
        1 to arrayOf(2),
        2 to arrayOf(3, 4),
        3 to arrayOf(4, 6),
        4 to arrayOf(5, 7),
        5 to arrayOf(6, 2),
        6 to arrayOf(7, 3),
        7 to arrayOf(2, 5)
    )

    /**
     * Each outside marker has one step toward the palace; 5 and 6 enter directly at 12, while 4
     * goes to 2 and then 2 goes to 8.
     */
    val chariotPathToPalace = mapOf(
        1 to arrayOf(8),
        2 to arrayOf(8),
        3 to arrayOf(8),
        4 to arrayOf(2),
        5 to arrayOf(12),
        6 to arrayOf(12),
        7 to arrayOf(6)
    )

    /**
     * Inside the palace 11 has three exits (12, 9, 10), and 8 can only go to 9.
     */
    val chariotPathInsidePalace = mapOf(
        8 to arrayOf(9),
        9 to arrayOf(10, 11),
        10 to arrayOf(9, 11),
        11 to arrayOf(12, 9, 10),
        12 to arrayOf(11, 8)
    )

    /**
     * The return routes chain, for example 10 to 9 to 8, and then 8 leaves to outside marker 2.
     */
    val chariotPathFromPalaceToOutside = mapOf(
        8 to arrayOf(2),
        9 to arrayOf(8),
        10 to arrayOf(9),
        11 to arrayOf(12),
        12 to arrayOf(6)
    )

    override val fastSpeedFactor = 9f
    override val slowSpeedFactor = 3.5f

    override val vfxType = VFXType.SUNFIREBALL

    /**
     * Buffer data type loads the whole clip into memory; both nodes are created on first use in
     * initializeMounts.
     */
    val chariotFlightAudio by lazy { AudioNode(assetManager, chariotFlightSoundFileName, AudioData.DataType.Buffer) }
    val chariotShootAudio by lazy { AudioNode(assetManager, chariotShootSoundFileName, AudioData.DataType.Buffer) }

    override fun initializeMounts(bulletAppState: BulletAppState) {

        // loading chariot model
        val surytachariotModelTemplate = assetManager.getFromCache(ModelKey(mountNpcAssetAddress)) as Node?
        val swaryachariotModel = surytachariotModelTemplate?.clone() as Node? ?: assetManager.loadModel(mountNpcAssetAddress) as Node

        mountsRootNode.attachChild(mountHolderNode)
        mountHolderNode.attachChild(swaryachariotModel)
        mountSimpleMaterialSetter()

        // BoxCollisionShape takes half extents, so with the 3.3 upward offset the box spans y from
        // 3.3 - 4.3 = -1.0 to 7.6 relative to the holder.
        mountCollisionShape.addChildShape(
            BoxCollisionShape(3.7f, 4.3f, 4.4f), Vector3f(0f, 3.3f, 0f)
        )

        val physicsSpace = bulletAppState.physicsSpace
        // Kinematic means the body follows the node's transform rather than forces, so the mass
        // only matters to other bodies that collide with it.
        mountPhysicsControl?.isKinematic = true
        physicsSpace.add(mountPhysicsControl)
        mountHolderNode.addControl(mountPhysicsControl)

        initialLoadingPosition()

        mountYAxisAngleInRadian = 0f
        mountTiltAngleInRadian = 0f

        // Emitters are built only while the list is empty, so running this again does not add
        // duplicates; names reuse the Pushpaka emitter prefix plus the index.
        if (multipleMountShootEmitter.isEmpty()) {
            for (i in 0 until MAX_NUM_OF_THROW_CONTROL) {
                val emitter = ParticleEmitter(PushpakaMount.pushpakaShootEmitterName + i, ParticleMesh.Type.Triangle, 1)
                multipleMountShootEmitter.add(emitter)
                configureEmitter(emitter, application.renderManager, application.rootNode, application.materialForEachVFXType)
            }
        }

        // setting up the audio NODE
        chariotFlightAudio.apply {
            // The flight loop can be heard up to 100 units away, while the one-shot shoot sound
            // below reaches 150.
            isLooping = true
            isPositional = true
            setMaxDistance(100f)
            volume = 3f
        }

        chariotShootAudio.apply {
            isLooping = false
            isPositional = true
            setMaxDistance(150f)
            volume = 2f
        }

    }

    /**
     * Does nothing when there is no current level state. When the initial player poly group is 4,
     * the position and markers are left as they are, but rotation and angles are reset in either
     * case.
     */
    override fun initialLoadingPosition() {
        application.currentLevelState?.let { levelState ->

            if (levelState.initialPlayerPolyGroup != 4) {
                val initialMarker = chariotInitialMarkerList.random()
                mountHolderNode.setLocalTranslation(chariotMarkerMap[initialMarker])
                mountGameState.initialMarker = initialMarker
                mountGameState.currentMarker = mountGameState.initialMarker
            }

            mountHolderNode.setLocalRotation(Quaternion())

            mountTiltAngleInRadian = 0f
            mountYAxisAngleInRadian = 0f
        }
    }

    /**
     * Sounds and throw controls are stopped before the base class cleans up physics and nodes.
     */
    override fun cleanMounts(bulletAppState: BulletAppState, npcAbstract: NPCAbstract) {

        chariotFlightAudio.stop()
        chariotShootAudio.stop()
        multiVfxThrowControl?.cleanMultiThrowControl()

        super.cleanMounts(bulletAppState, npcAbstract)
    }

    override fun attachNpcToMount(npcAbstract: NPCAbstract, mountControl: MountControlAbstract?) {
        super.attachNpcToMount(npcAbstract, mountControl)
        attachNPCToMountHelper(npcAbstract, mountControl)
    }

    override fun detachNPCFromMount(npcAbstract: NPCAbstract) {
        super.detachNPCFromMount(npcAbstract)
        detachNPCFromMountHelper(npcAbstract)
        // Flight audio is stopped only when it is not already stopped.
        if (chariotFlightAudio.status != AudioSource.Status.Stopped) chariotFlightAudio.stop()
    }

    override fun attachNPCToMountHelper(npcAbstract: NPCAbstract, mountControl: MountControlAbstract?) {
        npcAbstract.animControl.setCurrentAction("Stand")
        npcAbstract.holderNode.setLocalRotation(Quaternion())
    }

    override fun detachNPCFromMountHelper(npcAbstract: NPCAbstract) {
        npcAbstract.animControl.setCurrentAction("Stand")
    }

    /**
     * Re-attaches the NPC if needed, resets state and makes physics kinematic again.
     * resetmountGameState already picks a random initial marker; the block below picks again and
     * moves the node unless the poly group is 4. In that case the state's marker changes while the
     * position does not.
     */
    override fun resetOnRestartLevel(npcControlAbstract: NpcControlAbstract) {
        if (!mountGameState.isAttachedToNPC) {
            attachNpcToMount(npcControlAbstract.npcData, npcControlAbstract.mountControl)
        }

        resetmountGameState(npcControlAbstract.npcData, true)

        chariotDetachTime = 0f

        mountPhysicsControl?.isEnabled = true
        mountPhysicsControl?.isKinematic = true

        application.currentLevelState?.let { levelSts ->
            if (levelSts.initialPlayerPolyGroup != 4) {
                val initialMarker = chariotInitialMarkerList.random()
                mountHolderNode.setLocalTranslation(chariotMarkerMap[initialMarker])
                mountGameState.initialMarker = initialMarker
                mountGameState.currentMarker = mountGameState.initialMarker
            }
            // The cast throws if the level state does not implement MountStateInterface, and the
            // marker is null if the map has no GUARD1 entry.
            npcControlAbstract.npcData.npcGameState.currentMarker = (levelSts as MountStateInterface).guardMountLoadingMarkerMap[LevelAppStateAbstract.BossAndGuardEnum.GUARD1]
        }
    }

    /**
     * Restores health to MAX_HEALTH (6000 here), clears path progress and marks the mount as on
     * the ground with no next marker.
     */
    override fun resetmountGameState(npcAbstract: NPCAbstract, attachedToNPC: Boolean) {
        mountGameState.apply {
            currentHealth = MAX_HEALTH
            isDead = false
            initialMarker = chariotInitialMarkerList.random()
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
        if (chariotFlightAudio.status != AudioSource.Status.Stopped) {
            chariotFlightAudio.stop()
        }
    }

    companion object {
        const val chariotFlightSoundFileName = "Sounds/PushpakaLooping.ogg"
        const val chariotShootSoundFileName = "Sounds/PushpakaShoot.ogg"
        const val SuryaDevaMountMass = 5000f
        /**
         * Works out to PI/10, or 18 degrees.
         */
        const val Max_Tilt_angle = FastMath.PI/(2f*5f)
        const val SuryaDevaMountMarkerName = "SuryaRathaMountMarker.001"
    }

}
