/*
 * Defines the player's horse mount by supplying the model, material, speed factors, animation
 * names and sounds that MountNPCAbstract works with, and by handling mounting, dismounting and
 * resets for the player character. The lazy controls are read from the first child of the holder's
 * first child, so they must not be touched before the horse model sits under mountHolderNode.
 * initializeMounts calls super, warps the horse to the level's start, then builds an inverted walk
 * sequence. Death, surrender and level restart all detach the rider, restore the player touch
 * handler and camera when needed, and warp the horse back.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts

import com.jme3.anim.AnimComposer
import com.jme3.anim.SkinningControl
import com.jme3.anim.tween.Tween
import com.jme3.anim.tween.Tweens
import com.jme3.anim.tween.action.Action
import com.jme3.asset.AssetManager
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.audio.AudioSource
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.control.BetterCharacterControl
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.obraro.legendsofraavana.Interfaces.LevelTouchHandlerAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.MountControlAbstract
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import com.obraro.legendsofraavana.game.NPC.PlayerCharacter
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerNPCTouchHandler

class PlayerHorseMount(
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
    lateinit var invertFrontWalkAction: Action
    private lateinit var invertFrontWalkTween: Tween
    override val mountType = MountType.HORSE
    override val mountHolderNode = Node("PlayerHorseMountHolder")
    override val mountMarkerName = "HorseMountMarker"
    override val mountNpcAssetAddress = "Models/Kubera Lanka/LevelNpc/KuberaHorsesWithSaddle.j3o"
    override val mountNPCMaterialAddress = "Materials/Generated/Kubera Lanka/KuberaHorses.j3m"
    /**
     * Computed once on first access; the hard cast fails if the holder's first child is not a
     * Node.
     */
    override val skeletonControl: SkinningControl by lazy {
        val modelNode = mountHolderNode.getChild(0) as Node
        val skeletonControlNode = modelNode.getChild(0)
        skeletonControlNode.getControl(SkinningControl::class.java)
    }
    override val fastSpeedFactor = 9f
    override val slowSpeedFactor = 3.5f
    /**
     * Yields null when the holder or its first child has no child or no AnimComposer, and because
     * it is lazy that null is kept for good.
     */
    override val mountAnimControl by lazy {
        val animComposerNode: Node? = mountHolderNode.getChild(0) as Node?
        val mountSpatial: Spatial? = animComposerNode?.getChild(0)
        mountSpatial?.getControl(AnimComposer::class.java)
    }
    /**
     * Character body with radius 1, height 2.65 and mass 800.
     */
    override val mountWalkControl: BetterCharacterControl? by lazy {
        BetterCharacterControl(1f, 2.65f, 800f)
    }
    override val mountGameState: MountGameState = MountGameState(300f)
    /*
    ==========================================================================================
                                This is the horse specific animation section
    * */
    override val runAnimName: String = "Run"
    override val walkAnimName: String = "Walk"
    override val standAnimName: String = "Stand"
    override val animalMountRunSoundNode: AudioNode by lazy {
        AudioNode(assetManager, playerHorseRunSoundFileName, AudioData.DataType.Buffer)
    }
    override val animalMountDeadAudioNode: AudioNode by lazy {
        AudioNode(assetManager, playerHorseDeadSoundFileName, AudioData.DataType.Buffer)
    }


    /**
     * resetMarker is ignored; every call resets through the player's own control.
     */
    override fun resetMountOnNPCDeadOrSurrender(resetMarker: Int?) {
        resetOnRestartLevel(application.playerCharacterControl)
    }

    /**
     * The cast throws if npcData is not a PlayerCharacter.
     */
    override fun resetOnRestartLevel(npcControlAbstract: NpcControlAbstract) {
        val player = npcControlAbstract.npcData as PlayerCharacter
        detachNPCFromMount(player)
        // Runs only when another handler, such as a mount handler, is active. The camera is given
        // currentTouchHandler after registerHandler, so it receives whatever handler that call
        // leaves current.
        if (application.currentTouchHandler != PlayerNPCTouchHandler.getInstance(application)) {
            PlayerNPCTouchHandler.getInstance(application).registerHandler()
            application.camControl?.setCurrentTouchHandler(application.currentTouchHandler as LevelTouchHandlerAbstract)
            application.camControl?.resetCameraOnMountOrUnMount(
                player.npcGameState.isMounted
            )
            player.resetSpineBoneRotation()
        }
        // The horse returns to the level's start even if the handler block was skipped.
        initialLoadingPosition()
    }

    override fun initializeMounts(bulletAppState: BulletAppState) {
        super.initializeMounts(bulletAppState)
        initialLoadingPosition()
        mountAnimControl?.let {
            // Inverting the walk tween plays the Walk clip backwards.
            invertFrontWalkTween = Tweens.invert(it.action(walkAnimName) as Tween)
            // The sequence plays HorsebackWalk first and then the reversed walk. If
            // mountAnimControl is null, both lateinit fields stay unset and reading
            // invertFrontWalkAction throws.
            invertFrontWalkAction = it.actionSequence(
                horseInvertedFrontWalk,
                invertFrontWalkTween
            ) as Action
        }
    }
    override fun initialLoadingPosition(){
        // Does nothing when no level state is loaded.
        application.currentLevelState?.let { levelState ->
            mountWalkControl?.warp(levelState.initialPlayerMountPosition)
            mountWalkControl?.viewDirection = levelState.initialPlayerMountViewDirection
        }
    }
    override fun attachNpcToMount(npcAbstract: NPCAbstract,mountControl: MountControlAbstract?) {
        super.attachNpcToMount(npcAbstract,mountControl)
        // The horse plays "mount" only if it has that clip, while the rider gets "mount" on the
        // lower body without such a check.
        if (mountAnimControl?.animClipsNames?.contains("mount") == true){
            mountAnimControl?.setCurrentAction("mount")
        }
        npcAbstract.animControl.setCurrentAction(standAnimName, LegendsOfRaavana.upperBodyLayerName)
        npcAbstract.animControl.setCurrentAction("mount", LegendsOfRaavana.lowerBodyLayerName)
        (npcAbstract.holderNode.getChild(0) as Node).localRotation = Quaternion.IDENTITY
        // viewDirection is non-null whenever the control exists, so this only guards against a
        // missing control.
        if (mountWalkControl?.viewDirection != null) npcAbstract.holderNode.localRotation =
            Quaternion.IDENTITY
        // Audio settings are applied again on every mount.
        animalMountDeadAudioNode.apply {
            isPositional = true
            isLooping = false
            maxDistance = 400f
            volume = 2f
        }
        animalMountRunSoundNode.apply {
            isPositional = true
            isLooping = true
            maxDistance = 500f
            volume = 1.3f
        }
    }
    override fun detachNPCFromMount(npcAbstract: NPCAbstract) {
        super.detachNPCFromMount(npcAbstract)
        // A zero walk direction stops the horse so it does not keep moving riderless.
        mountWalkControl?.setWalkDirection(Vector3f(0f, 0f, 0f))
        mountAnimControl?.setCurrentAction(standAnimName)
        (npcAbstract.holderNode.getChild(0) as Node).localRotation =
            Quaternion.IDENTITY
        npcAbstract.holderNode.localRotation =
            Quaternion.IDENTITY
        npcAbstract.animControl.setCurrentAction(standAnimName, LegendsOfRaavana.upperBodyLayerName)
        npcAbstract.animControl.setCurrentAction(standAnimName, LegendsOfRaavana.lowerBodyLayerName)
        // Stops the looping run sound whether it is playing or paused.
        if (animalMountRunSoundNode.status != AudioSource.Status.Stopped)
            animalMountRunSoundNode.stop()
    }
    /**
     * The file names and horseInvertedFrontWalk are read here; the turn and speed values are not.
     */
    companion object {
        val horseTurnRadiusSensitivity = 0.4f
        val playerHorseSpeedFactor = 60f
        val playerHorseReverseSpeedFactor = 10f
        const val playerHorseRunSoundFileName = "Sounds/HorseRun.ogg"
        const val playerHorseDeadSoundFileName = "Sounds/HorseDead.ogg"
        val horseInvertedFrontWalk = "HorsebackWalk"
    }
}
