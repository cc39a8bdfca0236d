/*
 * A flying boss mount that carries an NPC along aerial path markers, plays a looping flight sound
 * and a one-shot shoot sound, and flees along a fixed escape table once its health reaches zero.
 * Initialization makes its rigid body kinematic and builds the shoot emitters. Attaching an NPC
 * sets up both sounds, while detaching and resetting stop the flight loop. Cleanup stops both
 * sounds and the throw control before the parent cleanup runs. Start position and rotation are
 * read from the current level's aerial path maps. isEscaping is set by the marker search and
 * cleared on attach and on reset.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts

import com.jme3.anim.AnimComposer
import com.jme3.asset.AssetManager
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.audio.AudioSource
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.control.RigidBodyControl
import com.jme3.bullet.util.CollisionShapeFactory
import com.jme3.effect.ParticleEmitter
import com.jme3.effect.ParticleMesh
import com.jme3.math.FastMath
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.MountControlAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.Mounts.MountStateInterface
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract

class PushpakaMount(
    application: LegendsOfRaavana, assetManager: AssetManager,
    rootNode: Node, mountsRootNode: Node, shouldNpcBeAttachedByDefault: Boolean
) : MountNPCAbstract(
    application, assetManager, rootNode,
    mountsRootNode, shouldNpcBeAttachedByDefault
) {
    override val mountType = MountType.PUSHPAKA

    override val mountHolderNode: Node = Node("PushpakaMountHolder")

    override val mountNpcAssetAddress: String = "Models/Kubera Lanka/LevelNpc/KuberaPushpaka.j3o"
    override val mountNPCMaterialAddress: String = "Materials/Generated/Kubera Lanka/Pushpaka.j3m"

    override val mountMarkerName: String = "PushkapaAttachMarker"

    /**
     * Resolved on first access from the first child of the holder's first child, so the model must
     * already be under the holder by then.
     */
    override val mountAnimControl: AnimComposer? by lazy {
        ((mountHolderNode.getChild(0) as Node?)?.getChild(0))?.getControl(AnimComposer::class.java)
    }

    /**
     * The box is sized from whatever the holder contains when first read, so the model has to be
     * loaded before the physics control is first used.
     */
    val mountPhysicsCollisionShape: CollisionShape by lazy {
        CollisionShapeFactory.createBoxShape(mountHolderNode)
    }
    override val mountPhysicsControl: RigidBodyControl? by lazy {
        // The 3000 mass has no effect on motion once initializeMounts marks the body kinematic,
        // because code then moves it directly.
        RigidBodyControl(mountPhysicsCollisionShape, 3000f)
    }

    override fun attachNpcToMount(npcAbstract: NPCAbstract, mountControl: MountControlAbstract?) {
        super.attachNpcToMount(npcAbstract, mountControl)
        val holderNode = npcAbstract.holderNode
        // A zero angle about Y is the identity rotation, which clears any yaw the NPC carried onto
        // the mount.
        val localRotation = Quaternion().fromAngleAxis(0f, Vector3f.UNIT_Y)
        holderNode.setLocalRotation(localRotation)

        // A new rider starts on normal pathing even if the previous run ended mid-escape.
        isEscaping = false

        // The flight loop is positional and fades out at 150 units.
        val pushpakaAudio = pushpakaFlightAudio
        pushpakaAudio.isPositional = true
        pushpakaAudio.isLooping = true
        pushpakaAudio.maxDistance = 150f
        pushpakaAudio.volume = 4.3f

        val pushpakaShootAudio = pushpakaShootAudio
        pushpakaShootAudio.isPositional = true
        pushpakaShootAudio.isLooping = false
        pushpakaShootAudio.maxDistance = 150f
        pushpakaShootAudio.volume = 3f
    }

    override fun detachNPCFromMount(npcAbstract: NPCAbstract) {
        super.detachNPCFromMount(npcAbstract)

        // The stop is guarded so an already stopped loop is left alone.
        if (pushpakaFlightAudio.status != AudioSource.Status.Stopped) {
            pushpakaFlightAudio.stop()
        }
    }

    override fun initializeMounts(bulletAppState: BulletAppState) {
        super.initializeMounts(bulletAppState)

        mountPhysicsControl?.isKinematic = true

        mountTiltAngleInRadian = 0f
        mountAlignAngleInRadian = 0f

        // The emptiness check stops repeated initialization from adding duplicates. It creates
        // MAX_NUM_OF_THROW_CONTROL single-particle emitters named with their index appended, such
        // as PushpakaShootEmitter0.
        if (multipleMountShootEmitter.isEmpty()) {
            for (m in 0..<MAX_NUM_OF_THROW_CONTROL) {
                val bossShootEmitters = ParticleEmitter(
                    pushpakaShootEmitterName + m,
                    ParticleMesh.Type.Triangle, 1
                )
                multipleMountShootEmitter.add(bossShootEmitters)

                configureEmitter(
                    bossShootEmitters, application.renderManager, application.rootNode,
                    application.materialForEachVFXType
                )
            }
        }
    }

    override fun cleanMounts(bulletAppState: BulletAppState, npcAbstract: NPCAbstract) {
        // Sounds and throw effects are stopped before the parent tears down the mount.
        pushpakaFlightAudio.stop()
        pushpakaShootAudio.stop()
        multiVfxThrowControl?.cleanMultiThrowControl()

        super.cleanMounts(bulletAppState, npcAbstract)
    }

    var mountAlignAngleInRadian = 0f
    var mountTiltAngleInRadian = 0f
    override val fastSpeedFactor: Float = 9f
    override val slowSpeedFactor: Float = 3.5F
    override val vfxType = VFXType.FireArrow2

    override fun initialLoadingPosition() {
        // Without a current level, position and angles are left unchanged.
        application.currentLevelState?.let { levelAppStateAbstract ->
            val startPoint = levelAppStateAbstract.pathFindingMapsContainer.bossAerialMountsPathMapsContainer
                .bossAerialMountLaunchLandingPoints.first()
            val pathMarkers = levelAppStateAbstract.pathFindingMapsContainer.bossAerialMountsPathMapsContainer
                .bossAerialMountsMarkersMap

            val markerVector = pathMarkers[startPoint]

            mountHolderNode.localTranslation = markerVector

            // This cast throws if the level state does not implement MountStateInterface.
            val levelStateInterface = levelAppStateAbstract as MountStateInterface
            mountHolderNode.localRotation = levelStateInterface.bossMountInitialRotation

            mountAlignAngleInRadian = (-FastMath.HALF_PI)
            mountTiltAngleInRadian = 0f
        }
    }

    override fun resetmountGameState(npcAbstract: NPCAbstract, attachedToNPC: Boolean) {
        super.resetmountGameState(npcAbstract, attachedToNPC)

        // -1 is not a key of escapePathMap, so a mount that loses all its health here gets no
        // escape marker.
        mountGameState.currentMarker = -1
        mountGameState.currentMountDir = null
        isEscaping = false
        if (pushpakaFlightAudio.status != AudioSource.Status.Stopped) {
            pushpakaFlightAudio.stop()
        }
    }

    override fun resetMountOnNPCDeadOrSurrender(resetMarker: Int?) {
    }

    override fun onMountDeadOrDamaged(npcControlAbstract: NpcControlAbstract, tpf: Float) {
    }

    // Marker the mount flees to from each marker once its health is gone
    val escapePathMap = mapOf(
        1 to 5,
        2 to 11,
        3 to escapeMarkerKuberaLanka,
        4 to 9,
        5 to 11,
        6 to escapeMarkerKuberaLanka,
        7 to escapeMarkerKuberaLanka,
        8 to escapeMarkerKuberaLanka,
        9 to escapeMarkerKuberaLanka,
        10 to escapeMarkerKuberaLanka,
        11 to escapeMarkerKuberaLanka,
        12 to escapeMarkerKuberaLanka,
    )

    /**
     * While health is above zero, marker choice goes to the parent. At zero, the stored marker,
     * not the argument, picks the next step from escapePathMap. For example, marker 2 leads to 11,
     * then 11 leads to 13. At 13, or at any marker missing from the table, the result is null.
     */
    override fun findMountNextPathMarker(
        pathConnectivityMap: Map<Int, Array<Int>>,
        currentMarker: Int?
    ): Int? {
        return if (mountGameState.currentHealth > 0) {
            super.findMountNextPathMarker(pathConnectivityMap, currentMarker)
        } else {
            if ((mountGameState.currentMarker == null) || (mountGameState.currentMarker != escapeMarkerKuberaLanka)) {
                if (!isEscaping) {
                    isEscaping = true
                }

                escapePathMap[mountGameState.currentMarker]
            } else {
                null
            }
        }
    }

    override fun resetOnRestartLevel(npcControlAbstract: NpcControlAbstract) {
        // The state is reset as attached first, and the NPC is detached afterwards only if the
        // mount is still attached.
        resetmountGameState(npcControlAbstract.npcData, true)

        if (mountGameState.isAttachedToNPC) {
            detachNPCFromMount(npcControlAbstract.npcData)
        }
        // Physics is re-enabled for the next run.
        mountPhysicsControl?.isEnabled = true

        mountTiltAngleInRadian = 0f
        // These angles match the values set by initialLoadingPosition.
        mountAlignAngleInRadian = (-FastMath.HALF_PI)

        val levelAppStateAbstract = application.currentLevelState

        // Each lookup in this chain is null-safe, so a missing map, level or marker leaves the
        // transform where it is.
        levelAppStateAbstract?.pathFindingMapsContainer
            ?.bossAerialMountsPathMapsContainer
            ?.bossAerialMountsMarkersMap?.let { markersMap ->
                val levelStateInterface = application.currentLevelState as MountStateInterface?
                levelStateInterface?.let { stateInterface ->
                    markersMap[stateInterface.bossMountInitialPositionMarker]?.let {
                        mountHolderNode.localTranslation = it
                        mountHolderNode.localRotation = stateInterface.bossMountInitialRotation
                    }
                }
            }

    }

    /**
     * A high health pool, with -1 marking that no path marker has been reached yet.
     */
    override val mountGameState = MountGameState(
        MAX_HEALTH = 10000f,
        currentMarker = -1,
    )

    /**
     * Audio nodes are created on first use with fully buffered data, so the stop calls in cleanup
     * will create them if they were never played.
     */
    val pushpakaFlightAudio by lazy {
        AudioNode(
            assetManager,
            pushpakaFlightSoundFileName, AudioData.DataType.Buffer
        )
    }
    val pushpakaShootAudio by lazy {
        AudioNode(
            assetManager,
            pushpakaShootSoundFileName, AudioData.DataType.Buffer
        )
    }

    /**
     * Set once the mount starts fleeing at zero health, and cleared on attach and on reset.
     */
    var isEscaping = false

    companion object {
        val pushpakaShootEmitterName = "PushpakaShootEmitter"

        const val pushpakaFlightSoundFileName = "Sounds/PushpakaLooping.ogg"
        const val pushpakaShootSoundFileName = "Sounds/PushpakaShoot.ogg"
        /**
         * The final escape marker. Reaching it makes the marker search return null, which ends the
         * escape.
         */
        const val escapeMarkerKuberaLanka = 13
    }
}
