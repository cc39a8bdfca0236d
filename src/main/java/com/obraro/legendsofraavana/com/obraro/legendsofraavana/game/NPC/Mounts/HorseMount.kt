/*
 * Defines a horse mount: it names the saddled horse model and material assets, supplies animation
 * names, speed factors, positional audio and a physics body, and changes what the base mount does
 * on attach, detach, level restart and death. The scene-graph lookups are lazy and read the holder
 * node's first child, so they expect the model to be attached there already. Attaching sets up the
 * two sounds, and detaching stops the looping run sound. On death the clip is stepped by hand each
 * frame while a timer counts toward forcing the rider off. Restarting ThePenanceAppState zeroes
 * that timer and puts horse and rider back on marker 2.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts

import com.jme3.anim.AnimComposer
import com.jme3.anim.SkinningControl
import com.jme3.asset.AssetManager
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.audio.AudioSource
import com.jme3.bullet.control.BetterCharacterControl
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.DaityaBossControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.MountControlAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.walkDirection
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.ThePenanceAppState
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import kotlin.math.PI

class HorseMount(
    application: LegendsOfRaavana,
    assetManager: AssetManager,
    rootNode: Node,
    mountsRootNode: Node,
    shouldNpcBeAttachedByDefault: Boolean
): MountNPCAbstract(application, assetManager, rootNode,
    mountsRootNode, shouldNpcBeAttachedByDefault), AnimalMounts {

    override val mountType: MountType = MountType.HORSE

    /**
     * Each instance gets a random suffix from 1 to 1001 inclusive in its node name.
     */
    override val mountHolderNode = Node("HorseMountHolder${(1..1001).random()}")

    override val mountNpcAssetAddress =  "Models/Kubera Lanka/LevelNpc/KuberaHorsesWithSaddle.j3o"

    override val mountNPCMaterialAddress = "Materials/Generated/Kubera Lanka/KuberaHorses.j3m"

    override val mountMarkerName: String
        get() = "HorseMountMarker"

    override val runAnimName: String
        get() = "Run"

    override val standAnimName: String
        get() = "Stand"

    override val walkAnimName: String
        get() = "Walk"

    /**
     * Resolved on first read from the holder's first child's first child and then cached, so it
     * must not be read before the horse model is attached under mountHolderNode.
     */
    override val skeletonControl: SkinningControl by lazy {
        val horseModelNode = (mountHolderNode.getChild(0) as Node).getChild(0)
        horseModelNode.getControl(SkinningControl::class.java)
    }

    /**
     * Attachment node on the bone named by horseMountAttachmentSpineName, so anything parented
     * here follows that bone as the skeleton animates.
     */
    val horseMountAttachmentSpineNode: Node by lazy {
        skeletonControl.getAttachmentsNode(horseMountAttachmentSpineName)
    }

    var horseStationedMarker: Int? = null
    override val fastSpeedFactor: Float
        get() = 8f
    override val slowSpeedFactor: Float
        get() = 3.5f

    /**
     * Seconds of death time summed from tpf in onMountDeadOrDamaged; reaching
     * MAX_HORSE_DETACH_TIME forces the rider off, and resetOnRestartLevel sets it back to 0.
     */
    var horseAfterDeadNPCDetachTime = 0f

    override val animalMountRunSoundNode by lazy {
        AudioNode(assetManager, horseRunSoundFileName, AudioData.DataType.Buffer)
    }
    override val animalMountDeadAudioNode by lazy {
        AudioNode(assetManager, horseDeadSoundFileName, AudioData.DataType.Buffer)
    }

    /**
     * Safe calls give null if the holder has no child yet, but the lazy delegate then keeps that
     * null for good.
     */
    override val mountAnimControl: AnimComposer? by lazy {
        ((mountHolderNode.getChild(0) as Node?)
            ?.getChild(0)
            ?.getControl(AnimComposer::class.java))
    }

    override val mountWalkControl: BetterCharacterControl? by lazy {
        // Capsule of radius 1 and height 2.65 with mass 3500, in BetterCharacterControl's
        // constructor order.
        BetterCharacterControl(1f,2.65f,3500f)
    }

    override val mountGameState: MountGameState = MountGameState(3000f)

    override fun attachNpcToMount(npcAbstract: NPCAbstract, mountControl: MountControlAbstract?) {
        super.attachNpcToMount(npcAbstract, mountControl)
        attachNPCToMountHelper(npcAbstract, mountControl)
        // The dead sound plays once and is heard up to 400 units, while the run sound below loops
        // and carries to 500; both are set again on every attach.
        animalMountDeadAudioNode.isPositional = true
        animalMountDeadAudioNode.isLooping = false
        animalMountDeadAudioNode.maxDistance = 400.0f
        animalMountDeadAudioNode.volume = 2f

        animalMountRunSoundNode.isPositional = true
        animalMountRunSoundNode.isLooping = true
        animalMountRunSoundNode.maxDistance = 500.0f
        animalMountRunSoundNode.volume = 2f
    }

    override fun detachNPCFromMount(npcAbstract: NPCAbstract) {
        super.detachNPCFromMount(npcAbstract)
        detachNPCFromMountHelper(npcAbstract)
        // Stops the looping run sound so it does not go on after the rider leaves.
        if(animalMountRunSoundNode.status != AudioSource.Status.Stopped){
            animalMountRunSoundNode.stop()
        }
    }

    override fun resetOnRestartLevel(
        npcControlAbstract: NpcControlAbstract
    ) {
        // Done for every level before the level-specific branch, so no old death time or run sound
        // carries into the restart.
        animalMountRunSoundNode.stop()
        horseAfterDeadNPCDetachTime = 0f
        // True only when the current level is ThePenanceAppState; otherwise, including when there
        // is no level state, the base reset runs instead.
        if(!(application.currentLevelState == null
            || application.currentLevelState !is ThePenanceAppState)) {

            val appState = application.currentLevelState as ThePenanceAppState

            resetmountGameState(
                npcControlAbstract.npcData,
                mountGameState.isAttachedToNPC
            )
            // The rider is reattached only if the reset state shows it is not attached, so the
            // horse starts the level ridden without attaching twice.
            if(!mountGameState.isAttachedToNPC) {
                attachNpcToMount(
                    npcControlAbstract.npcData,
                    npcControlAbstract.mountControl)
            }

            //Resetting Physics
            mountPhysicsControl?.isEnabled = true
            // Re-enabling both controls and zeroing the walk direction leaves the horse standing
            // still at the start.
            mountWalkControl?.isEnabled = true
            mountWalkControl?.walkDirection = Vector3f(0f,0f,0f)

            when (mountType) {
                MountType.HORSE -> {
                    // Horse and rider both restart from marker 2, with no next marker and with run
                    // time and distance since the last marker set to zero.
                    mountGameState.currentMarker = 2
                    mountGameState.nextMarker = null
                    mountGameState.mountRunTimeSinceLastMarker = 0f
                    mountGameState.mountAccumulatedRunLengthSinceLastMarker = 0f
                    npcControlAbstract.npcData.npcGameState.currentMarker =
                        mountGameState.currentMarker
                    npcControlAbstract.npcData.npcGameState.nextMarker = mountGameState.nextMarker
                    val bossControl = appState.bossAndGuardsControlMap[
                        LevelAppStateAbstract.BossAndGuardEnum.BOSS
                    ]

                    // The warp happens only when the level has a boss control, and it uses the
                    // position stored for marker 2 in horseMarkerMap.
                    if (bossControl != null) {
                        val warpLocation =
                            DaityaBossControl.horseMarkerMap[mountGameState.currentMarker]

                        mountWalkControl?.warp(warpLocation)
                    }
                    mountAnimControl?.setCurrentAction(standAnimName)
                    // The rider's mount pose is set only if its model has a clip with that name,
                    // so a missing clip is skipped.
                    if(npcControlAbstract.npcData.animControl.animClipsNames.contains(
                            npcControlAbstract.npcData.mountAnimationName)){
                        npcControlAbstract.npcData.animControl.setCurrentAction(
                            npcControlAbstract.npcData.mountAnimationName
                        )
                    }
                }
                else -> return
            }
        }
        else
            super.resetOnRestartLevel(npcControlAbstract)

    }

    override fun onMountDeadOrDamaged(npcControlAbstract: NpcControlAbstract, tpf: Float) {

        // On the first call after death the dead clip is not yet current, so it starts at time 0
        // with speed 0 and the composer never advances it by itself. The also block returns
        // non-null, so the elvis branch is skipped on this frame.
        mountAnimControl?.takeIf {
            it.currentAction != it.action("DeadThrowLRVFX")
        }?.also {
            it.setCurrentAction("DeadThrowLRVFX")
            it.currentAction.setSpeed(0.0)
            it.time = 0.0
            mountWalkControl?.walkDirection = Vector3f(0f,0f,0f)
            //Started playing dead sound
            when(animalMountDeadAudioNode.status){
                AudioSource.Status.Playing -> {} // Already playing do nothing
                else -> {
                    // The sound starts at the horse's position unless it is already playing, so
                    // repeated calls do not restart it.
                    animalMountDeadAudioNode.localTranslation =
                        mountHolderNode.localTranslation
                    animalMountDeadAudioNode.localRotation = mountHolderNode.localRotation
                    animalMountDeadAudioNode.play()
                }
            }
        }?: mountAnimControl?.takeIf {
            // Later calls step the clip by tpf by hand until it passes 96% of its length and then
            // hold it there; for a 2 s clip that happens once time exceeds 1.92 s.
            it.time <=  (0.96f * it.currentAction.length)
        }?.also {
            it.time += tpf
            // While the horse is still ridden, the rider's markers follow the horse's on each
            // stepped frame.
            if(npcControlAbstract.npcData.npcGameState.isMounted) {
                npcControlAbstract.npcData.npcGameState.currentMarker =
                    mountGameState.currentMarker
                npcControlAbstract.npcData.npcGameState.nextMarker =
                    mountGameState.nextMarker
            }
        }



        // Counts from the first death call whatever the clip is doing: at 60 fps, with tpf about
        // 0.0167, the 3 s limit is reached after roughly 180 calls. Then a rider who is still
        // mounted is detached and warped 3 units above the horse.
        if(horseAfterDeadNPCDetachTime >= MAX_HORSE_DETACH_TIME){
            if(npcControlAbstract.npcData.npcGameState.isMounted){
                detachNPCFromMount(npcControlAbstract.npcData)
                npcControlAbstract.npcData.walkControl.warp(
                    mountHolderNode.worldTranslation
                        .add(0f,3f,0f)
                )
            }
        } else {
            horseAfterDeadNPCDetachTime += tpf
        }


    }


    companion object {
        const val horseRunSoundFileName = "Sounds/HorseRun.ogg"
        const val horseDeadSoundFileName = "Sounds/HorseDead.ogg"
        const val horseMountAttachmentSpineName = "spine.004"
        val horseMountAttachmentSpinePosition = Vector3f(0f,0f,0.90f)
        /**
         * Rotation of -π/2 radians, that is -90°, about the X axis.
         */
        val horseMountSpineAttachmentRotation: Quaternion = Quaternion().fromAngleAxis(
            (-PI / 2).toFloat(), Vector3f.UNIT_X)
        /**
         * Seconds, compared against the tpf sum kept in horseAfterDeadNPCDetachTime.
         */
        const val MAX_HORSE_DETACH_TIME = 3f
    }

}
