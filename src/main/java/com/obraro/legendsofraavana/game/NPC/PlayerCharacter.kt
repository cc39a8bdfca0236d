/*
 * Drives the single player character: it loads the rig for the current age, splits its animation
 * into a lower-body layer and an upper-body layer, attaches the Brahma armour to a spine bone, and
 * handles jumping, shooting, being hit, death and level restart. Setup runs through
 * initializeNPCData and then initializeHelper, which fill the lateinit masks, inverted walk
 * actions and attachment nodes; updateConfigOnAgeChange rebuilds the same pieces for a new rig.
 * Shooting hands off to helpers on LegendsOfRaavana, while getCollisionDataForPlayerOnShoot picks
 * a throw target in a background coroutine and runs scene work on the render thread through
 * appMain.enqueue. The hit and death handlers are driven once per frame with tpf and share the
 * npcGameState flags (isHitByPlayerOrNPC, isHitAnimInProgress, isDeadAnimInProgress, isDead),
 * stepping animation time by hand while the action speed is held at zero. When the player dies,
 * NPC controls are paused and the level restart is scheduled 5 seconds later.
 */
package com.obraro.legendsofraavana.game.NPC

import com.jme3.anim.AnimComposer
import com.jme3.anim.ArmatureMask
import com.jme3.anim.Joint
import com.jme3.anim.SkinningControl
import com.jme3.anim.tween.Tween
import com.jme3.anim.tween.Tweens
import com.jme3.anim.tween.action.Action
import com.jme3.asset.AssetManager
import com.jme3.audio.AudioSource
import com.jme3.bullet.BulletAppState
import com.jme3.effect.ParticleEmitter
import com.jme3.effect.ParticleMesh
import com.jme3.material.Material
import com.jme3.material.RenderState
import com.jme3.math.ColorRGBA
import com.jme3.math.Quaternion
import com.jme3.math.Ray
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.renderer.Camera
import com.jme3.renderer.RenderManager
import com.jme3.renderer.queue.RenderQueue
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.util.TangentBinormalGenerator
import com.obraro.legendsofraavana.Interfaces.LevelTouchHandlerAbstract
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.MyBetterCharacterControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.ThrowableControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.ThrowableWeaponsAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.YamaLokAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.BossAndGuardNPCAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.data.WeaponsParticleEffectsData
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.GameHelper
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerNPCTouchHandler

import com.jme3.scene.SceneGraphVisitor

import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Player Character class to create and manage a single player character.
 * */
class PlayerCharacter(assetManager: AssetManager, rootNode: Node, val camera: Camera,
                      val gameplayViewModel: GameplayViewModel, _currentAge : String ): NPCAbstract(assetManager, rootNode) {

    /**
     * jumpingIsOnGroundTimer is a var in the companion, so all PlayerCharacter instances share one
     * timer; playerJump resets it to 0.5 on each jump.
     */
    companion object {
        const val playerHolderName = "playerHolder"
        /**An angle span in Radians (10 degrees) on either side of the NPC's view direction
         * (to check if an obstacle lies in the way to the target) */
        const val treeCollisionAngleSpanInRadians = 0.17453292f

        /**Timer for the on-ground checks while the jump animation is in progress. */
        var jumpingIsOnGroundTimer = 0.5f

        /**Brahma Armour position shift on it being donned */
        val brahmaArmourLocalShift = Vector3f(0.0f, 0.515f, 0.015f)

        /**
         * These are the names of the action sequences that initializeHelper and
         * updateConfigOnAgeChange build from inverted "Walk" and "RightWalk45" tweens, so playing
         * "backWalk" runs the walk cycle in reverse.
         */
        const val invertedFrontWalk = "backWalk"
        const val invertedRightSideWalk = "leftSideWalk"
        const val runSpeedFactor = 30.0f
        const val walkSpeedFactor = 15.0f
        /**
         * 0.34906584 rad is 20 degrees, twice treeCollisionAngleSpanInRadians.
         */
        const val walkAngleSpanInRadians = 0.34906584f
        /**A fixed name of the bone on player rig for attaching player armour*/
        const val armourSpineAttachmentBoneName = "spine.001"
        /**Factor multiplied to fire arrow damage inflicted */
        const val fireArrowMultFactor = 6.0f
        /**Factor multiplied to futuristic weapon's damage quantity */
        const val futureWeaponMultFactor = 16.0f
    }

    /**On Age Change, the character rig is changed, the variable contains the info if it is "KingRaavana" or "YoungRaavana" */
    var currentAge = _currentAge
        /**
         * The age can only change through updateConfigOnAgeChange, which also rebuilds the
         * animation layers for the new rig.
         */
        private set
    override val npcAssetAddress : String
        get() {
            // Computed on every read, so it follows currentAge after an age change; any value
            // other than "KingRaavana" selects the young model.
            return if (currentAge == "KingRaavana")
                "Models/Raavana/RaavanaKing/RaavanaKing.j3o"
            else
                "Models/Raavana/RaavanaYoung/RaavanaYoung.j3o"
        }

    /**
     * Resolved on first access, so the root node must already contain a child named
     * "PlayerRootNode" by then; a missing child makes the cast to Node throw.
     */
    override val holderParentNode : Node by lazy {
        rootNode.getChild("PlayerRootNode") as Node
    }
    /**
     * Created eagerly with a fixed name; the loaded rig is expected as its first child, which
     * updateConfigOnAgeChange, initializeHelper and onDead read through getChild(0).
     */
    override val holderNode: Node = Node(playerHolderName)

    /**
     * Capsule with radius 0.75, height 3 and mass 80, built on first access; playerJump and the
     * hit handlers drive it through jump and setWalkDirection.
     */
    override val walkControl : MyBetterCharacterControl by lazy {
        val radius = 0.75f
        val height = 3.0f
        val mass = 80.0f
        return@lazy MyBetterCharacterControl(radius, height, mass)
    }

    /**
     * Weapon bone name; subclasses may change it, but outside code can only read it.
     */
    override var attachmentBoneName = "weapon.L"
        protected set

    /**Player's armour attachment node, to primarily attach player's armour to the attachment bone */
    var armourAttachmentNode: Node? = null
        get
        set

    /**Player's armour to be attached on a bone of it's skeleton */
    val armourNode : Node by lazy {
        // Loaded once on first access; both initializeHelper and updateConfigOnAgeChange reattach
        // this same node to the current rig's spine attachment node.
        assetManager.loadModel("Models/Raavana/BrahmaArmour/BrahmaArmour.j3o") as Node
    }

    /**Whether the armour mesh texture coordinates have already been scaled */
    private var isArmourTexCoordsScaled = false

    val brahmaArmourMaterial : Material by lazy {
        // Created empty here; initializeHelper sets its colours, textures and alpha blending
        // before it is put on the armour geometry.
        Material(assetManager, "MatDefs/LightningCustom.j3md")
    }

    /**A player bone's list containing only the incharge of Upper layer of animation
     * (all bones except the lower body bones and the spine bone to rotate) */
    var upperBodyJointsNameList = listOf<String>()

   /**Initial angle bias applied to the Bow's rotation while shooting */
    val bowShootInitialAngleBiasInDeg = -26.0f
   /**Holder angle bias applied to the Bow's rotation while shooting */
    val bowShootHolderAngleBiasInDeg = 10.0f

    /**
     * Both age materials are loaded at construction whatever the starting age, so
     * commonNPCAndWeaponMaterial can be chosen right away.
     */
    val raavanaKingMaterial: Material = assetManager.loadMaterial("Materials/Generated/Raavana/RaavanaKing.j3m")
    val RaavanaYoungMaterial: Material = assetManager.loadMaterial("Materials/Generated/Raavana/RaavanaYoung.j3m")
    /**Material used for Raavana and his weapons, picked by the current age */
    override var commonNPCAndWeaponMaterial : Material = if(currentAge == "YoungRaavana") RaavanaYoungMaterial else raavanaKingMaterial

    /**mapOfCurrentPlayerThrowable will map PlayerWeaponType to its throwable interface VFX list */
    val mapOfCurrentPlayerThrowable = mutableMapOf<WeaponType, MutableList<ThrowableControl>>()
    val mapOfCurrentPlayerEmitter = mutableMapOf<WeaponType, ParticleEmitter>()

    /**Initial PlayerNPC's game state, containing various default values */
    override val npcGameState = NPCGameState(currentHealth = 2500.0f)

    /**Time since the player's last restart */
    var timePostPlayerRestart = 5.0f

    /**Shockwave Emitter used by the player when performing Shockwave special shoots */
    var shockwaveEmitter : ParticleEmitter? = null

    /**
     * These four are set only by initializeHelper or updateConfigOnAgeChange; reading them before
     * either has run throws UninitializedPropertyAccessException.
     */
    lateinit var lowerBodyArmatureMask: ArmatureMask
    lateinit var upperBodyArmatureMask : ArmatureMask
    lateinit var invertFrontWalkAction : Action
    lateinit var invert45walkAction : Action

    /**
     * The inverted tweens are kept only to build invertFrontWalkAction and invert45walkAction.
     */
    private lateinit var invert45walkTween : Tween
    private lateinit var invertFrontWalkTween : Tween

   /**Time of the BowAttack animation in secs, at which the arrow is thrown. */
    var bowAttackAnimTime = 0.0f



    /**
     * The rig under the holder node must already be the one for the new age, because this method
     * reads it and does not load npcAssetAddress.
     */
    fun updateConfigOnAgeChange(age:String) {
        // Update the character rig and its animation layers
        currentAge = age

        // Expects the skinned model two levels down: holder child 0, then its child 0, carrying
        // the SkinningControl.
        skeletonControl = (holderNode.getChild(0) as Node).getChild(0).getControl(SkinningControl::class.java)

        // Masks hold joints of a particular armature, so both are rebuilt against the new skeleton
        // instead of reusing the old ones.
        lowerBodyArmatureMask = ArmatureMask.createMask(skeletonControl.armature,
            *LegendsOfRaavana.lowerBodyBoneNameListArmatureMask.toTypedArray())
        // The upper-body name list has to be recomputed before its mask is built from it.
        upperBodyJointsNameList = initializeUpperBodyJointList()
        upperBodyArmatureMask = ArmatureMask.createMask(skeletonControl.armature,
            *upperBodyJointsNameList.toTypedArray())

        // The inverted actions are registered again on the current animControl under the same
        // "backWalk" and "leftSideWalk" names.
        invert45walkTween = Tweens.invert(animControl.action("RightWalk45") as Tween)
        invertFrontWalkTween = Tweens.invert(animControl.action("Walk") as Tween)
        invertFrontWalkAction = animControl.actionSequence(
            invertedFrontWalk, invertFrontWalkTween) as Action
        invert45walkAction = animControl.actionSequence(invertedRightSideWalk, invert45walkTween) as Action

        // Old layers are removed before new ones are made with the same names, so neither layer
        // keeps the previous rig's mask or current action.
        animControl.removeLayer(LegendsOfRaavana.lowerBodyLayerName)
        animControl.removeLayer(LegendsOfRaavana.upperBodyLayerName)
        animControl.makeLayer(LegendsOfRaavana.lowerBodyLayerName, lowerBodyArmatureMask)
        animControl.makeLayer(LegendsOfRaavana.upperBodyLayerName, upperBodyArmatureMask)

        // The armour goes under the "spine.001" attachment node of the new skeleton; a jME
        // attachChild also removes it from its previous parent.
        armourAttachmentNode = skeletonControl.getAttachmentsNode(armourSpineAttachmentBoneName)
        armourAttachmentNode!!.attachChild(armourNode)
    }



    /**
     * Function to make the PlayerCharacter jump in game. Call this function mainly when setting jump to be true
     * from PlayerInputControl Class.
     * */
    fun playerJump(jumpForce : Vector3f = Vector3f(0.0f, 600.0f, 0.0f)) {
        // A dead player or one at zero health cannot jump.
        if (!npcGameState.isDead && npcGameState.currentHealth > 0.0f) {
            // The force must be set before jump() so that this call uses it; the default is 600
            // upward.
            walkControl.setJumpForce(jumpForce)
            walkControl.jump()
            // Prevent hit states from affecting the jump anim
            npcGameState.isHitAnimInProgress = false
            npcGameState.isHitByPlayerOrNPC = false
            npcGameState.isJumpingInProgress = true
            // Restarts the shared on-ground check timer at 0.5 for this jump.
            jumpingIsOnGroundTimer = 0.5f
            // The same "Jump" action goes on both layers so that the whole body plays it.
            animControl.setCurrentAction("Jump", LegendsOfRaavana.upperBodyLayerName)
            animControl.setCurrentAction("Jump", LegendsOfRaavana.lowerBodyLayerName)
        }
    }


    /**
     * Configures the emitter of the current weapon's effects and attaches it to the emitter root node
     * */
    override fun configureEmitter(_emitter: ParticleEmitter, renderManager: RenderManager?, rootNode: Node, materialMap: Map<VFXType, Material>) {
        // The "EmitterRootNode" child must exist, or the cast throws.
        val emitterRootNode = rootNode.getChild("EmitterRootNode") as Node
        // Does nothing when there is no current weapon data or no effects on it.
        currentWeaponDataAndEffect?.weaponEffects?.let { weaponEffects ->
            reconfigureEmitter(null, weaponEffects, materialMap)
            // One-time effects are preloaded so their first use does not stall; continuous ones
            // are disabled and emptied until they are used.
            if (weaponEffects.isOneTimeEffect) {
                renderManager?.preloadScene(emitter)
            }
            else {
                _emitter.isEnabled = false
                _emitter.killAllParticles()
            }
            // The emitter is attached under the emitter root only after it has been reconfigured.
            emitterRootNode.attachChild(emitter)
        }
    }

     /**This function is for shooting projectiles using the Player Character: a bow arrow shoot for bow type weapons,
     * or a mace shoot for mace weapons.
     * */
    override fun shoot(
        appMain: LegendsOfRaavana?, weaponType: WeaponType, animComposer: AnimComposer, direction : Vector3f, tpf : Float, npcShootType: ShootType,
        shootVFXAnimName: String,
        LRShootAnimName: String,
        throwAttackAnimName: String,
        shockWaveSpecialAttackAnimName: String,
        shockwaveEmitter: ParticleEmitter?,
        standAnimName: String,
        initialThrowAlignment: Quaternion?,
        throwCallTimeFactor: Float
    ) {
        // A null app makes this call do nothing.
        if (appMain != null) {
            // The branch is chosen by the weapon currently selected in gameplayViewModel, not by
            // the weaponType argument; bow types go to the bow helper, the three mace types go to
            // the mace helper, and any other weapon type fires nothing.
            if (WeaponType.listOfBowTypeWeapons.contains(appMain.gameplayViewModel.currentWeapon?.weaponType)) {
                appMain.playerBowArrowShootHelper(this, animComposer, tpf)
            }
            else if (appMain.gameplayViewModel.currentWeapon?.weaponType == WeaponType.SIMPLEMACE
                || appMain.gameplayViewModel.currentWeapon?.weaponType == WeaponType.SPIKEDMACE
                || appMain.gameplayViewModel.currentWeapon?.weaponType == WeaponType.ROTATINGMACE) {
                appMain.maceShootHelper(weaponType, this, animComposer, tpf)
            }
        }
    }


    /**
     * The result is not returned but written into a throwable, which is then thrown on the render
     * thread.
     */
    fun getCollisionDataForPlayerOnShoot(launchPos: Vector3f, weaponType: WeaponType, appMain: LegendsOfRaavana,
                                         shootType: ShootType, optionalRayToUse: Ray? = null, cameraPlayerDistance : Float = 2.0f) {
        // Milliseconds since the last detection was started.
        val timeGap = Date().time - _lastCollisionDetectionTime
        // A new detection starts only when none is running or when at least 100 ms have passed;
        // for example, a call 40 ms after a running one is dropped, while one at 120 ms cancels it
        // and starts again.
        if (!isCollisionDetectionInProgress || timeGap >= 100L) {
            // A cancelled run never reaches the flag reset at the end, so the 100 ms gap is what
            // lets later calls continue after a cancellation.
            collisionDetectionScope.coroutineContext.cancelChildren()
            isCollisionDetectionInProgress = true
            _lastCollisionDetectionTime = Date().time

            // The mount and NPC results are collected in local vars and Refs because the two child
            // jobs below write them from their own coroutines.
            collisionDetectionScope.launch {
                /**Ray cast data of the closest hit mount */
                var mountHoldableRC: Pair<Pair<Boolean, Float>, Vector3f>? = null
                /**Hit NPC together with its ray cast data */
                var holdableNPCCollisionData: Pair<NPCAbstract, Pair<Pair<Boolean, Float>, Vector3f>>? = null
                /**Whether the hit mount is selected as the throw target. A selected mount is the target unless a hit
                 * NPC is closer than it. */
                val isMountIsSelected = Ref.BooleanRef()
                /**Closest mount type, only used when isMountIsSelected is set to true. */
                val mountTypeOnSelected = Ref.ObjectRef<MountNPCAbstract.MountType?>()
                /**The selected mount, whose holder node and game state the throw takes as its target */
                val selectedMount = Ref.ObjectRef<MountNPCAbstract?>()

                // Throws CancellationException here if a newer call has already cancelled this
                // run, before any ray is cast.
                ensureActive()

                // Mount job: each level mount is ray cast, and each hit is recorded in
                // mountHoldableRC. The loop stops at the first hit whose point lies within
                // MountNPCAbstract.maxDistCheckForMount of the player's rigid body, and that mount
                // is marked selected.
                val rCOfMountCollision = collisionDetectionScope.launch {
                    // The labelled run lets return@breakLoop leave the whole forEach rather than
                    // only the current lambda call.
                    run breakLoop@ {
                        appMain.levelMountControlList.forEach {
                            val mountHolderNodeRayCastPairTemp = mountCollisionDetectionHelper(it.mountNPCAbstract, appMain, optionalRayToUse)
                            // first.first is the hit flag, first.second the distance and second
                            // the hit point, as used below.
                            if (mountHolderNodeRayCastPairTemp.first.first) {
                                mountHoldableRC = mountHolderNodeRayCastPairTemp
                                if (mountHolderNodeRayCastPairTemp.second.distance(walkControl.myGetRigidBody().physicsLocation) <=
                                    MountNPCAbstract.maxDistCheckForMount ) {
                                    selectedMount.element = it.mountNPCAbstract
                                    isMountIsSelected.element = true
                                    mountTypeOnSelected.element = it.mountNPCAbstract.mountType
                                    return@breakLoop
                                }
                            }
                        }
                    }
                }

                // NPC job: collisionJob2 fills the Ref with the closest NPC hit, and only a
                // complete pair of NPC and ray data is kept.
                val rCOfNPCCollision = collisionDetectionScope.launch {
                    val npcClosestCollision = Ref.ObjectRef<Pair<NPCAbstract, Pair<Pair<Boolean, Float>, Vector3f>>?>()
                    collisionJob2(appMain, npcClosestCollision, this@PlayerCharacter, optionalRayToUse)
                    val npcRayCastData = npcClosestCollision.element?.second
                    val collidedNPC = npcClosestCollision.element?.first
                    if (npcRayCastData != null && collidedNPC != null) {
                        holdableNPCCollisionData = Pair(collidedNPC, npcRayCastData)
                    }
                }

                // Both jobs are launched before either is joined, so they run concurrently; both
                // must finish before their results are read.
                rCOfMountCollision.join()
                rCOfNPCCollision.join()

                // Copied into local vals so the null checks in the when below can smart cast; the
                // captured vars themselves cannot be smart cast.
                val mountCollisionData = mountHoldableRC
                val npcCollisionData = holdableNPCCollisionData

                // Makes sure the weapon has a throwable list before it is used as the pool.
                if (mapOfCurrentPlayerThrowable[weaponType] == null) {
                    mapOfCurrentPlayerThrowable[weaponType] = ArrayList()
                }

                /**mapOfCurrentPlayerThrowable will map WeaponType for Player to throwable Interface VFX list(mainly for Arrow, Gadai, Chakra...) */
                mapOfCurrentPlayerThrowable[weaponType]?.let { throwableVFX ->
                    val throwableWeaponsAppState =
                    appMain.enqueue(Callable {
                        try {
                            // Runs on the render thread; enqueue(...).get() blocks this coroutine
                            // until it has run, and a failed lookup gives null.
                            return@Callable appMain.stateManager.getState(ThrowableWeaponsAppState::class.java)
                        }
                        catch (exc : Exception) {
                            // no throwable weapons state available
                        }
                        return@Callable null
                    }).get()

                    // Below 4 throwables a new one is created, else a non busy one is reused
                    val throwableSingleNullable = appMain.enqueue(
                        Callable {
                            // Until a weapon has 4 throwables a new one is created; after that a
                            // free one is reused. If none is free the result is null and nothing
                            // is thrown.
                            if (throwableVFX.size < 4) {
                                throwableWeaponsAppState?.createThrowable(appMain, this@PlayerCharacter)
                            }
                            else {
                                throwableWeaponsAppState?.getNonBusyThrowableIfExist(mapOfCurrentPlayerThrowable, weaponType)
                            }
                        }
                    ).get()

                    // With no throwable nothing is targeted, but the in-progress flag is still
                    // cleared at the end.
                    throwableSingleNullable?.let { throwableSingle ->
                        when {
                            // The chosen mount wins unless an NPC was hit nearer; for example, a
                            // mount at 12 and an NPC at 8 gives the NPC, while an NPC at 15 leaves
                            // the mount as the target.
                            mountCollisionData != null && isMountIsSelected.element -> {
                                if (npcCollisionData != null && mountCollisionData.first.second > npcCollisionData.second.first.second)
                                {
                                    // The ray data is stored from this coroutine, but the target
                                    // node and game state are set on the render thread.
                                    throwableSingle.closestCollisionPairOnShoot = npcCollisionData.second
                                    appMain.enqueue(Runnable {
                                        throwableSingle.targetNPCHolderNode = npcCollisionData.first.holderNode
                                        throwableSingle.targetNPCGameState = npcCollisionData.first.npcGameState
                                    })
                                }
                                else {
                                    /**The mount is the target of the throw */
                                    throwableSingle.targetHitObjectIsMount = true
                                    // The mount type comes from the mount that was selected in the
                                    // mount job.
                                    throwableSingle.mountType = mountTypeOnSelected.element
                                    appMain.enqueue(PlayerCharacterClosestCollisionRunnable(throwableSingle,
                                        Ref.ObjectRef<Any?>().apply { element = mountCollisionData }, selectedMount))
                                    // An NPC target is cleared only when no throw is in flight, so
                                    // a projectile already flying keeps its target.
                                    if (!throwableSingle.isCurrentThrowInProgress())
                                    {
                                        throwableSingle.targetNPCHolderNode = null
                                        throwableSingle.targetNPCGameState = null
                                    }
                                }
                            }
                            // A mount was hit but not selected, and an NPC was also hit: the
                            // nearer hit wins. For example, a mount at 6 and an NPC at 10 gives
                            // the mount's ray data and no NPC target.
                            !isMountIsSelected.element && npcCollisionData != null && mountCollisionData != null -> {
                                if (mountCollisionData.first.second < npcCollisionData.second.first.second)
                                {
                                    throwableSingle.closestCollisionPairOnShoot = mountCollisionData
                                    if (!throwableSingle.isCurrentThrowInProgress())
                                    {
                                        throwableSingle.targetNPCHolderNode = null
                                        throwableSingle.targetNPCGameState = null
                                    }
                                }
                                else {
                                    throwableSingle.closestCollisionPairOnShoot = npcCollisionData.second
                                    appMain.enqueue(Runnable {
                                        throwableSingle.targetNPCHolderNode = npcCollisionData.first.holderNode
                                        throwableSingle.targetNPCGameState = npcCollisionData.first.npcGameState
                                    })
                                }
                            }
                            // Only an NPC was hit, so it becomes the target.
                            mountCollisionData == null && npcCollisionData != null -> {
                                throwableSingle.closestCollisionPairOnShoot = npcCollisionData.second
                                appMain.enqueue(Runnable {
                                    throwableSingle.targetNPCHolderNode = npcCollisionData.first.holderNode
                                    throwableSingle.targetNPCGameState = npcCollisionData.first.npcGameState
                                })
                            } else -> {
                                // Reached when nothing was hit, which leaves a null pair, or when
                                // only an unselected mount was hit; either way the mount flag is
                                // cleared on the render thread.
                                throwableSingle.closestCollisionPairOnShoot = mountCollisionData
                                appMain.enqueue(Runnable {
                                    throwableSingle.targetHitObjectIsMount = false
                                })
                            }
                        }
                        /**Special throws: bow weapons other than the simple bow/arrow on a non simple shoot, a Danda on a
                         * non simple shoot, and maces on a shockwave special shoot. */
                        val isSpecialThrow = if (WeaponType.listOfBowTypeWeapons.contains(weaponType)) {
                            // For bow types a throw is special unless it is the simple bow or
                            // arrow or a SimpleShoot; for example, another bow type on a
                            // non-simple shoot gives true, and the same bow on SimpleShoot gives
                            // false.
                            !(weaponType == WeaponType.SIMPLEBOW || weaponType == WeaponType.SIMPLEARROW
                                    || shootType == ShootType.SimpleShoot)
                        }
                        else {
                            (weaponType == WeaponType.Danda && shootType != ShootType.SimpleShoot)
                                    || ((weaponType == WeaponType.SPIKEDMACE || weaponType == WeaponType.SIMPLEMACE
                                    || weaponType == WeaponType.ROTATINGMACE) && shootType == ShootType.ShockwaveSpecialShoot)
                        }
                        // The throw itself runs on the render thread, with the pool list, the
                        // chosen throwable and whether a mount was selected.
                        appMain.enqueue(ThrowWeaponOnShootRunnable(throwableVFX, throwableSingle, this@PlayerCharacter,
                                appMain, cameraPlayerDistance, isMountIsSelected, throwableWeaponsAppState, weaponType, isSpecialThrow))
                    }
                }
                // Reached only when the run was neither cancelled nor failed; otherwise the 100 ms
                // gap at the top unblocks later calls.
                isCollisionDetectionInProgress = false
            }
        }
    }


    /**Ray casts against the hit object geometries of the passed mount */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun mountCollisionDetectionHelper(mountNPCAbstract: MountNPCAbstract, appMain: LegendsOfRaavana,
                                      optionalRayToUse: Ray?) : Pair<Pair<Boolean, Float>, Vector3f> {
        // Every name in listOfHitObjectNodeName must resolve to a Geometry under mountHolderNode,
        // or the cast throws.
        val listOfHitGeometry = mutableListOf<Geometry>()
        for (hitObjectNodeName in mountNPCAbstract.listOfHitObjectNodeName) {
            listOfHitGeometry.add(mountNPCAbstract.mountHolderNode.getChild(hitObjectNodeName) as Geometry)
        }
        // The ray cast runs on the render thread, and get() blocks the caller until it finishes;
        // that is where the declared exceptions come from.
        return appMain.enqueue(appMain.detectCollisionByCallable(true, mountNPCAbstract.mountHolderNode, false,
            listOfHitGeometry, optionalRayToUse)).get() as Pair<Pair<Boolean, Float>, Vector3f>
    }


    /**
     * Interrupts the "HitThrowVFX" animation back to "Stand", so that the player can shoot.
     * */
    fun interruptHitAnimToShoot(appMain: LegendsOfRaavana) {
        // Acts only when the player is alive and the upper layer is currently playing the
        // "HitThrowVFX" action.
        if (!npcGameState.isDead && npcGameState.currentHealth > 0.0f
            && animControl.getCurrentAction(LegendsOfRaavana.upperBodyLayerName) == animControl.action("HitThrowVFX")) {
            // When mounted, the lower body returns to "mount" instead of "Stand" so that the
            // riding pose is kept.
            animControl.setCurrentAction("Stand", LegendsOfRaavana.upperBodyLayerName)
            if (npcGameState.isMounted) {
                animControl.setCurrentAction("mount", LegendsOfRaavana.lowerBodyLayerName)
            }
            else
                animControl.setCurrentAction("Stand", LegendsOfRaavana.lowerBodyLayerName)

            animControl.setTime(LegendsOfRaavana.upperBodyLayerName, 0.0)
            animControl.setTime(LegendsOfRaavana.lowerBodyLayerName, 0.0)
            // Speed is set back to 1 because the hit handler freezes both actions at speed 0 and
            // steps their time by hand.
            animControl.getCurrentAction(LegendsOfRaavana.upperBodyLayerName).setSpeed(1.0)
            animControl.getCurrentAction(LegendsOfRaavana.lowerBodyLayerName).setSpeed(1.0)
            npcGameState.isHitAnimInProgress = false
            npcGameState.isHitByPlayerOrNPC = false
            // Hides the on-hit aura shown during the hit animation.
            appMain.playerOnHitAuraGuiNode.cullHint = Spatial.CullHint.Always
        }
    }

    /**
     * Expected to be called every frame with tpf; it only acts while isHitByPlayerOrNPC is set,
     * and it advances the hit or dead animation by hand.
     */
    override fun updateOnBeingHitByVFXOrThrowOrShock(appMainRef : LegendsOfRaavana?, hitByNPCData : NPCAbstract?, onHitAnimString : String, tpf : Float) {
        if (npcGameState.isHitByPlayerOrNPC) {
            appMainRef?.let {
                // Footsteps are stopped on a hit only when the armour is not donned.
                if (!gameplayViewModel.isArmourDonned && it.playerFootStepSound.status != AudioSource.Status.Stopped) {
                    it.playerFootStepSound.stop()
                }
                if (!npcGameState.isDead) {
                    it.playerOnHitSound.play()
                }
            }

            // Only these two hit animations use the start and finish state machine below; other
            // names only get the manual time step further down.
            if (onHitAnimString == "HitThrowVFX" || onHitAnimString == "HitLeftRightStab") {
                // The first handled frame of a hit picks the dead animation at zero health, or
                // otherwise the hit animation.
                if (!npcGameState.isHitAnimInProgress) {
                    if (npcGameState.currentHealth <= 0.0f) {
                        // set Dead Anim
                        animControl.setCurrentAction("DeadThrowLRVFX", LegendsOfRaavana.upperBodyLayerName)
                        animControl.setCurrentAction("DeadThrowLRVFX", LegendsOfRaavana.lowerBodyLayerName)
                        npcGameState.isDeadAnimInProgress = true
                        appMainRef?.let {
                            if (!npcGameState.isDead && it.playerOnDeadSound.status != AudioSource.Status.Playing) {
                                it.playerOnDeadSound.play()
                                it.playerFootStepSound.stop()
                            }
                        }
                    }
                    else {
                        animControl.setCurrentAction("HitThrowVFX", LegendsOfRaavana.upperBodyLayerName)
                        if (npcGameState.isMounted) {
                            animControl.setCurrentAction("mount", LegendsOfRaavana.lowerBodyLayerName)
                        }
                        else
                            animControl.setCurrentAction("HitThrowVFX", LegendsOfRaavana.lowerBodyLayerName)
                    }
                    // From here on later frames take the else branch below until the animation is
                    // nearly done.
                    npcGameState.isHitAnimInProgress = true
                    if (!npcGameState.isDead) {
                        // Both actions are frozen at speed 0 because the time is advanced by hand
                        // by tpf at the end of this method.
                        animControl.getCurrentAction(LegendsOfRaavana.upperBodyLayerName).setSpeed(0.0)
                        animControl.getCurrentAction(LegendsOfRaavana.lowerBodyLayerName).setSpeed(0.0)
                        appMainRef?.let {
                            it.playerOnHitAuraGuiNode?.cullHint = Spatial.CullHint.Never
                        }
                    }
                    // Stops the player moving while the hit plays.
                    walkControl.setWalkDirection(Vector3f(0.0f, 0.0f, 0.0f))
                }
                else {
                    /**Once the hit animation is nearly over, the player either stays on the last frame when health
                     * is <= 0, or goes back to "Stand"; then the dead check is done. */
                    if (!npcGameState.isDead && animControl.getTime(LegendsOfRaavana.upperBodyLayerName) >= 0.92f *  animControl.getCurrentAction(LegendsOfRaavana.upperBodyLayerName).length) {
                        // The animation counts as done at 92% of its length, for example at 1.38 s
                        // of a 1.5 s action; at zero health both layers are held at 95%, otherwise
                        // they go back to standing at normal speed.
                        if (npcGameState.currentHealth <= 0.0f) {
                                // stay at the last frame
                            animControl.setTime(LegendsOfRaavana.upperBodyLayerName, animControl.getCurrentAction(LegendsOfRaavana.upperBodyLayerName).length * 0.95)
                            animControl.setTime(LegendsOfRaavana.lowerBodyLayerName, animControl.getCurrentAction(LegendsOfRaavana.lowerBodyLayerName).length * 0.95)
                        } else {
                            animControl.setCurrentAction("Stand", LegendsOfRaavana.upperBodyLayerName)
                            if (npcGameState.isMounted) {
                                animControl.setCurrentAction("mount", LegendsOfRaavana.lowerBodyLayerName)
                            } else
                                animControl.setCurrentAction("Stand", LegendsOfRaavana.lowerBodyLayerName)
                            animControl.setTime(LegendsOfRaavana.upperBodyLayerName, 0.0)
                            animControl.setTime(LegendsOfRaavana.lowerBodyLayerName, 0.0)
                            animControl.getCurrentAction(LegendsOfRaavana.upperBodyLayerName).setSpeed(1.0)
                            animControl.getCurrentAction(LegendsOfRaavana.lowerBodyLayerName).setSpeed(1.0)
                        }
                        // The hit flags are cleared before the death check, so the next frame does
                        // not start this hit again.
                        npcGameState.isHitAnimInProgress = false
                        npcGameState.isHitByPlayerOrNPC = false
                        npcGameState.isDeadAnimInProgress = false
                        appMainRef?.let {
                            it.playerOnHitAuraGuiNode?.cullHint = Spatial.CullHint.Always
                        }
                        // Marks the player dead and triggers the restart only when health is at or
                        // below zero.
                        checkIfPlayerDeadFromHealth(appMainRef)
                    }
                }
            }
            
            // Both layers are set from the upper layer's time plus tpf to keep them in step; for
            // example, 0.40 s plus 0.016 gives 0.416 s on both.
            if (!npcGameState.isDead) {
                val curTime = animControl.getTime(LegendsOfRaavana.upperBodyLayerName)
                // If health reached zero during a hit, this switches to the frozen dead animation
                // even outside the two hit animation names above.
                if (npcGameState.currentHealth <= 0.0f && animControl.getCurrentAction(LegendsOfRaavana.upperBodyLayerName) != animControl.action("DeadThrowLRVFX")) {
                    animControl.setCurrentAction("DeadThrowLRVFX", LegendsOfRaavana.upperBodyLayerName)
                    animControl.setCurrentAction("DeadThrowLRVFX", LegendsOfRaavana.lowerBodyLayerName)
                    animControl.getCurrentAction(LegendsOfRaavana.upperBodyLayerName).setSpeed(0.0)
                    animControl.getCurrentAction(LegendsOfRaavana.lowerBodyLayerName).setSpeed(0.0)
                    // to set the VFX off
                    appMainRef?.let {
                        it.playerOnHitAuraGuiNode?.cullHint = Spatial.CullHint.Always
                    }
                }
                animControl.setTime(LegendsOfRaavana.upperBodyLayerName, curTime + tpf)
                animControl.setTime(LegendsOfRaavana.lowerBodyLayerName, curTime + tpf)
            }
        }
    }
    /**Function to update the on hit call if the player is wearing the armour */
    fun updateOnBeingHitWhenDonnedArmour(appMainRef : LegendsOfRaavana?, hitByNPCData : NPCAbstract?, tpf : Float) {
        if(npcGameState.isHitByPlayerOrNPC) {
            // Health is gone but the player is not yet marked dead.
            if (npcGameState.currentHealth <= 0.0f && !npcGameState.isDead) {
                // The first frame starts the dead animation frozen at speed 0; later frames either
                // finish it or step it by tpf.
                if (animControl.getCurrentAction(LegendsOfRaavana.upperBodyLayerName) != animControl.action("DeadThrowLRVFX")) {
                    // set Dead Anim
                    animControl.setCurrentAction("DeadThrowLRVFX", LegendsOfRaavana.upperBodyLayerName)
                    animControl.setCurrentAction("DeadThrowLRVFX", LegendsOfRaavana.lowerBodyLayerName)
                    animControl.getCurrentAction(LegendsOfRaavana.upperBodyLayerName).setSpeed(0.0)
                    animControl.getCurrentAction(LegendsOfRaavana.lowerBodyLayerName).setSpeed(0.0)
                    npcGameState.isDeadAnimInProgress = true
                }
                else {
                    // At 92% of the animation length the player is marked dead and the hit flags
                    // are cleared.
                    if (animControl.getTime(LegendsOfRaavana.upperBodyLayerName) >= 0.92f * animControl.getCurrentAction(LegendsOfRaavana.upperBodyLayerName).length) {
                        // set isDead to true
                        npcGameState.isDead = true
                        npcGameState.isHitByPlayerOrNPC = false
                        npcGameState.isHitAnimInProgress = false
                        npcGameState.isDeadAnimInProgress = false
                    }
                    else {
                        val curTime = animControl.getTime(LegendsOfRaavana.upperBodyLayerName)
                        animControl.setTime(LegendsOfRaavana.upperBodyLayerName, curTime + tpf)
                        animControl.setTime(LegendsOfRaavana.lowerBodyLayerName, curTime + tpf)
                    }
                }
                // Cleared on every dying frame, since this path has no separate hit animation.
                npcGameState.isHitAnimInProgress = false
                if (!npcGameState.isDead) {
                    appMainRef?.let {
                        // The aura stays visible while the death animation is still playing.
                        it.playerOnHitAuraGuiNode?.cullHint = Spatial.CullHint.Never
                    }
                }
            }
            else {
                // Any leftover hit animation is replaced by "Stand", so the armour hit shows no
                // reaction pose.
                if (animControl.getCurrentAction(LegendsOfRaavana.upperBodyLayerName) == animControl.action("HitThrowVFX")) {
                    animControl.setCurrentAction("Stand", LegendsOfRaavana.upperBodyLayerName)
                    animControl.setCurrentAction("Stand", LegendsOfRaavana.lowerBodyLayerName)
                }
                appMainRef?.apply {
                    if (playerFootStepSound.status != AudioSource.Status.Stopped) {
                        playerFootStepSound.stop()
                    }
                    if (armourHitSound.status != AudioSource.Status.Playing) {
                        armourHitSound.play()
                    }
                }

                // All hit flags are cleared in the same frame, so an armoured hit is handled in a
                // single call.
                npcGameState.isHitByPlayerOrNPC = false
                npcGameState.isHitAnimInProgress = false
                npcGameState.isDeadAnimInProgress = false
            }
            
            // Once isDead is set, this runs the death handling and level restart, since health is
            // at or below zero.
            if (npcGameState.isDead) {
                checkIfPlayerDeadFromHealth(appMainRef)
            }
            // Hides the aura once the hit is over, unless it is already hidden.
            if (!npcGameState.isHitByPlayerOrNPC && (appMainRef?.playerOnHitAuraGuiNode?.cullHint ?: null) != Spatial.CullHint.Always) {
                appMainRef?.apply {
                    playerOnHitAuraGuiNode?.cullHint = Spatial.CullHint.Always
                }
            }
        }
    }

    /**
     * To update the armour health and reduce the armour quantity correspondingly, on the armour being hit.
     * */
     fun armourHealthUpdate(appMain : LegendsOfRaavana, multFactor: Float = 1.0f,
                                  npcAbstract: NPCAbstract, damageInflicted : Float? = null) {
        // The explicit damage wins over the attacker's damageInflictedOnHit, and either is scaled;
        // for example, 40 × fireArrowMultFactor (6) gives 240.
        val damageAmount = (damageInflicted ?: npcAbstract.npcGameState.damageInflictedOnHit) * multFactor
        // The same accounting as every other armour hit; it needs the donned armour health to be set.
        appMain.updateArmourHealthHelper(damageAmount)
    }




     //Function used for player on Death scenario, mainly called from updateOnBeingHitByVFX when npcGameState.currentHealth <= 0.0f.
     fun checkIfPlayerDeadFromHealth(appMainRef : LegendsOfRaavana?) {
        // Nothing happens while health is above zero.
        if (npcGameState.currentHealth <= 0.0f) {
            npcGameState.isDead = true
            appMainRef?.apply {
                // postValue can be called from any thread; observers get true on the main thread.
                gameplayViewModel?.isPlayerDeadLiveData?.postValue(true)
                // A mounted player is taken off the mount first, and the player touch handler,
                // camera and spine rotation are restored if the mount's handler was active.
                if (npcGameState.isMounted) {
                    playerMountControl?.mountNPCAbstract?.detachNPCFromMount(playerCharacterControl.npcData)
                    if (currentTouchHandler != PlayerNPCTouchHandler.getInstance(this) ) {
                        PlayerNPCTouchHandler.getInstance(this).registerHandler()
                        camControl?.setCurrentTouchHandler(currentTouchHandler as LevelTouchHandlerAbstract)
                        camControl?.resetCameraOnMountOrUnMount(npcGameState.isMounted)
                        playerCharacterControl.npcData.resetSpineBoneRotation()
                    }
                }
                // The current level is marked failed and not accomplished.
                currentLevelState?.let { levelState ->
                    levelState.isMissionFailed = true
                    levelState.isMissionAccomplished = false
                }
                if (playerOnDeadSound.status != AudioSource.Status.Playing) {
                    playerOnDeadSound.play()
                }
            }
            // Called after isDead is set, so the NPC pause and restart in onDead see a dead
            // player.
            onDead(appMainRef)
        }
    }



   override fun onDead(appMain : LegendsOfRaavana?) {
       if (appMain != null) {
           // The restart runs in finally. It therefore happens after the 5000 ms delay and also if
           // the scope is cancelled during it. If mainScope is null, no restart is
           // scheduled.
           appMain.mainScope?.launch {
                try {
                    /**Restart the level 5 seconds after the player's death */
                    delay(5000)
                } catch (e: CancellationException) {
                    // the level is still restarted in finally when the wait is cancelled
                } finally {
                    restartLevelOnPlayerDead(appMain)
                }
            }
       }
        appMain?.apply {
            // Runs right away, without waiting for the 5 second restart delay, because launch
            // returns at once.
            pauseNPCControlOnPlayerDead(this)
            // The 3D view direction is stored as x and z in the view model's XY pair, and the
            // rig's world x and z are posted as the player's location.
            gameplayViewModel.playerViewDirectionXY.x = playerCharacterControl.npcData.walkControl.viewDirection.x
            gameplayViewModel.playerViewDirectionXY.y = playerCharacterControl.npcData.walkControl.viewDirection.z

            gameplayViewModel.playerLocationLiveDataXY.postValue(
                Vector2f(playerCharacterControl.npcData.holderNode.getChild(0).worldTranslation.x
                        , playerCharacterControl.npcData.holderNode.getChild(0).worldTranslation.z))
            /**Player Gui elements on death */
            playerOnHitAuraGuiNode.cullHint = Spatial.CullHint.Always
            // The portal is hidden along with the aura when the player dies.
            portalNode.cullHint = Spatial.CullHint.Always
        }
    }



     /**
      * Does nothing when there is no current level state.
      */
     fun pauseNPCControlOnPlayerDead(appMain : LegendsOfRaavana) {
        appMain.currentLevelState?.let { levelAppState ->
            /**Disables the level's NPC controls and resets their throwables in the scene. */
            levelAppState.npcControlsList.forEach {  npcAbs->
                npcAbs.setEnabled(false)
                npcAbs.npcData.mapOfCurrentThrowableInScene.forEach { (_, throwControl) ->
                    throwControl.resetForNextThrow()
                }
            }
             // Clearing initializationDone marks the level as needing initialisation again.
             levelAppState.initializationDone = false
             // For the lava level, its pending poly check jobs are cancelled and its lava death
             // flag is cleared.
             if (levelAppState is YamaLokAppState) {
                 levelAppState.playerDeadDueToLava = false
                 levelAppState.lavaPolyCheckScope.coroutineContext.cancelChildren()
                 levelAppState.lavaPolyCheckInProgress = true
             }

            // Every boss and guard entry has its mount, mount physics and own control disabled,
            // but only the BOSS entry has its multi-throw controls reset.
            levelAppState.bossAndGuardsControlMap.forEach { (key, value) ->
                if (key == LevelAppStateAbstract.BossAndGuardEnum.BOSS) {
                    val npcData = value.npcData
                    if (npcData is BossAndGuardNPCAbstract) {
                        for (entry in npcData.multiThrowControlMap.entries.iterator()) {
                            entry.value.multiThrowControlList.forEach {
                                it.throwableControl.resetForNextThrow()
                            }
                        }
                    }
                }
                /**Mounts will be disabled for the Boss and GuardsList */
                value.npcData.mountControl?.setEnabled(false)
                value.npcData.mountControl?.mountNPCAbstract?.apply {
                    mountWalkControl?.setEnabled(false)
                    mountPhysicsControl?.setEnabled(false)
                    multiVfxThrowControl?.listOfThrowableControl?.forEach {
                        it.resetForNextThrow()
                    }
                }
                /**Disable the boss/guard control */
                value.setEnabled(false)
            }
             /**Disable the player's mount control */
             appMain.playerMountControl?.let { playerMountControl ->
                 playerMountControl.setEnabled(false)
                 // The player's mount control and its walk control are disabled so the mount stops
                 // moving.
                 playerMountControl.mountNPCAbstract.mountWalkControl?.setEnabled(false)
             }
        }
    }



    /**
     * Refills the purchased armour and fire arrows, and restarts the current level.
     * */
     fun restartLevelOnPlayerDead(appMain : LegendsOfRaavana) {
        // Purchased armour is refilled to 999 both in the levels config and in the view model; a
        // null config skips the refill.
        if(GameHelper.checkIfArmourPurchased()) {
            val levelConfig = GameHelper.levelsJsonConfig
            levelConfig?.let {
                it.currentBrahmaArmourInventory = 999
                appMain.gameplayViewModel.setArmourQuantity(999)
            }
        }


         //All future weapons inventory will be refreshed to a value
         if(GameHelper.checkIfFireArrowPurchased()) {
             // A purchased fire arrow stock is set to 500000 in the config inventory and in the
             // view model.
             val levelJson = GameHelper.levelsJsonConfig
             levelJson?.let {
                 it.currentInventory.put(WeaponType.BowFireArrow, 500000)
                 appMain.gameplayViewModel.updateAnyWeaponQuantity(500000, WeaponType.BowFireArrow)
             }
         }

        // The restart runs on the render thread in this order: initializationDone is cleared, the
        // old instance is cleaned, checkpoint coins are restored, and the NPC and mount lists are
        // emptied.
        appMain.enqueue(
        Runnable {
            appMain.currentLevelState?.let { levelState ->
                levelState.initializationDone = false
                levelState.apply {
                    cleanPreviousLevelInstance(appMain)
                    this.restartSavedCheckpointCoins(appMain)
                    cleanLevelNPCSAndMountsList(appMain)
                    // initializeLevel is enqueued once more, so it runs in a later render thread
                    // pass after this cleanup; setEnabled(true) below runs before it.
                    appMain.enqueue(Runnable {
                        this.initializeLevel(appMain, null, null)
                    })
                    setEnabled(true)
                }
            }
        }
    )
    }





    ///////////////// VFX Functions////////////////////////////

    override fun initializeNPCData(renderManager : RenderManager?, bulletAppState: BulletAppState,  currWeaponNode: Node?,
                                   currWeaponType: WeaponType?, currWeaponBone: String?, materialMap : Map<VFXType, Material>) {
        // Both emitters are created before the base initialisation runs, so they are already set
        // when it runs.
        emitter = ParticleEmitter("PlayerEmitter", ParticleMesh.Type.Triangle , 1)
        shockwaveEmitter = ParticleEmitter("PlayerShockwaveEmitter", ParticleMesh.Type.Triangle, 1)
        super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType,
            currWeaponBone, materialMap)
        // Uses the DirtShockwave particle data; the !! throws if that entry is missing from the
        // map.
        shockwaveEmitter?.let { _shockwaveEmitter ->
            val particleData = VFXType.mapOfVFXTypeToParticleData[VFXType.DirtShockwave]!! as
                    WeaponsParticleEffectsData
            reconfigureEmitter(_shockwaveEmitter, particleData, materialMap)
            if (particleData.isOneTimeEffect) {
                renderManager?.preloadScene(_shockwaveEmitter)
            }
            else {
                _shockwaveEmitter.isEnabled = false
                _shockwaveEmitter.killAllParticles()
            }
            val emitterRootNode = rootNode.getChild("EmitterRootNode")
            // Attached only if not already a child, so a repeated initialisation does not attach
            // it twice.
            if (!(emitterRootNode as Node).hasChild(_shockwaveEmitter)) {
                emitterRootNode.attachChild(_shockwaveEmitter)
            }
        }
    }

     /**
      * Order matters: the joint list comes before the upper mask, the masks come before the
      * layers, and the rig must already be under the holder node.
      */
     override fun initializeHelper(standAnimName : String) {
        upperBodyJointsNameList = initializeUpperBodyJointList()
        lowerBodyArmatureMask = ArmatureMask.createMask(skeletonControl.armature,
            *LegendsOfRaavana.lowerBodyBoneNameListArmatureMask.toTypedArray())

        upperBodyArmatureMask = ArmatureMask.createMask(skeletonControl.armature,
            *upperBodyJointsNameList.toTypedArray())

        animControl.makeLayer(LegendsOfRaavana.lowerBodyLayerName, lowerBodyArmatureMask)
        animControl.makeLayer(LegendsOfRaavana.upperBodyLayerName, upperBodyArmatureMask)

        invert45walkTween = Tweens.invert(animControl.action("RightWalk45") as Tween)
        invertFrontWalkTween = Tweens.invert(animControl.action("Walk") as Tween)
        invertFrontWalkAction = animControl.actionSequence(
            invertedFrontWalk, invertFrontWalkTween) as Action
        invert45walkAction = animControl.actionSequence(invertedRightSideWalk, invert45walkTween) as Action

       val npcSkeletonNode = (holderNode.getChild(0) as Node)
        // Applies the age-chosen material to the whole rig.
        setNPCMaterial(commonNPCAndWeaponMaterial, npcSkeletonNode, false, Vector2f.UNIT_XY, null)
        npcSkeletonNode.move(0.0f, 0.0f, 0.0f)
        // The weapon attachment node is looked up by position: rig child 0, then its child 2.
        weaponAttachmentNode = ((npcSkeletonNode.getChild(0) as Node).getChild(2) as Node)
        // The character starts out facing the camera direction.
        walkControl.setViewDirection(camera.direction)

        armourNode.getChild(0).setMaterial(arrowBallMaterial)
        // The spine attachment node is fetched only when it is not already set, and is then
        // reused.
        if (armourAttachmentNode == null) {
            armourAttachmentNode = skeletonControl.getAttachmentsNode(armourSpineAttachmentBoneName)
        }
        armourAttachmentNode!!.attachChild(armourNode)

        brahmaArmourMaterial.setBoolean("UseMaterialColors", true)
        brahmaArmourMaterial.setColor("Ambient", ColorRGBA(1.0f, 0.8f, 0.0f, 1.0f))
        brahmaArmourMaterial.setColor("Diffuse", ColorRGBA(1.0f, 0.8f, 0.0f, 1.0f))
        brahmaArmourMaterial.setColor("Specular", ColorRGBA(1.0f, 1.0f, 0.0f, 1.0f))

        brahmaArmourMaterial.setTexture("DUDVMap", assetManager.loadTexture("Textures/waterDUDV.jpg"))
        brahmaArmourMaterial.setTexture("DiffuseMap", assetManager.loadTexture("Textures/CustomMaterial/BrahmaArmourDiffuseTile.jpg"))
        brahmaArmourMaterial.setTexture("NormalMap", assetManager.loadTexture("Textures/Kubera Lanka/SilverFort/SilverFortNormalTile.jpg"))
        brahmaArmourMaterial.setTexture("AlphaMap", assetManager.loadTexture("Textures/CustomMaterial/BrahmaArmourAlphaTile.jpg"))

        // Alpha blending plus the Transparent bucket are needed for the alpha map to show through.
        brahmaArmourMaterial.additionalRenderState.blendMode = RenderState.BlendMode.Alpha
        (armourNode.getChild(0) as Geometry).apply {
            this.material = brahmaArmourMaterial
            queueBucket = RenderQueue.Bucket.Transparent
            // Texture coordinates are multiplied by 0.25 in the mesh itself, once.
            if (!isArmourTexCoordsScaled) {
                // The scale changes the mesh data itself, so without the flag a second call would
                // compound it, for example 0.25 × 0.25 = 0.0625.
                this.mesh.scaleTextureCoordinates(Vector2f(0.25f, 0.25f))
                isArmourTexCoordsScaled = true
            }
        }

        // Offset of the armour from the spine attachment node.
        armourNode.setLocalTranslation(brahmaArmourLocalShift)
        // The armour is drawn only while gameplayViewModel says it is donned; otherwise it is
        // culled.
        if (gameplayViewModel.isArmourDonned) {
            armourNode.cullHint = Spatial.CullHint.Dynamic
        }
        else {
            armourNode.cullHint = Spatial.CullHint.Always
        }
    }


     override fun cleanNPCData(bulletAppState: BulletAppState) {
         // Player throwables are cleaned before the emitters and the base data are released.
         cleanPlayerThrowableInScene()
         // The shockwave emitter is detached, disabled and dropped only when the emitter root
         // still exists.
         val emitterRootNode = (rootNode.getChild("EmitterRootNode") as Node?)
         emitterRootNode?.let { emitterRoot->
             shockwaveEmitter?.let {
                 emitterRoot.detachChild(it)
             }
             shockwaveEmitter?.apply {
                 isEnabled = false
             }
             shockwaveEmitter = null
         }
         super.cleanNPCData(bulletAppState)
    }

    /**
     * Clears the current weapon data and removes everything attached at the weapon bone;
     * weaponAttachmentNode is null until initializeHelper sets it again.
     */
    fun cleanWeaponData() {
        currentWeaponDataAndEffect = null
        weaponAttachmentNode?.detachAllChildren()
        weaponAttachmentNode = null
    }


    /**
     * Every pooled throwable is cleaned, but the map and its lists are kept.
     */
    private fun cleanPlayerThrowableInScene() {
        for (entry in mapOfCurrentPlayerThrowable.entries.iterator()) {
            for (value in entry.value.iterator()) {
                value.cleanThrowControl()
            }
        }
    }



    /**
     * Expects the bow rig as child 0 of the rig node's second child; another hierarchy makes a
     * cast fail.
     */
    fun getPlayerBowRigNode(playerRigNode : Node) : Node {
        return (playerRigNode.getChild(1) as Node).getChild(0) as Node
    }


    /**
     * Copies every joint, then drops the lower-body names and the spine joint; for example, 30
     * joints with 8 lower-body ones and the spine leave 21 names.
     */
    fun initializeUpperBodyJointList() : List<String> {
        val upperBodyJointList = mutableListOf<Joint>()
        upperBodyJointList.addAll(skeletonControl.armature.jointList)
        val iterator = upperBodyJointList.iterator()

        while (iterator.hasNext()) {
            val joint = iterator.next()

            // Check if the joint should be removed
            if (LegendsOfRaavana.lowerBodyBoneNameListArmatureMask.contains(joint.name) ||
                joint.name == LegendsOfRaavana.SpineBoneToRotateArmatureMask
            ) {
                iterator.remove() // Safely remove using the iterator
            }
        }
        return upperBodyJointList.map { it.name  }
    }

    /**
     * Adds the spine joint back into the upper layer mask, so upper-body actions animate it again.
     */
    fun addSpineRotationBoneToUpperLayer() {
        upperBodyArmatureMask.addBones(skeletonControl.armature, LegendsOfRaavana.SpineBoneToRotateArmatureMask)
    }

    /**
     * Takes the spine joint out of the upper layer mask, so upper-body actions no longer overwrite
     * a rotation set by rotateSpineBoneToAngle.
     */
    fun removeSpineRotationBoneFromUpperLayer() {
        upperBodyArmatureMask.removeJoints(skeletonControl.armature, LegendsOfRaavana.SpineBoneToRotateArmatureMask)
    }

    /**
     * Replaces the joint's local rotation with a pure rotation about Y; for example, π/2 turns the
     * spine 90 degrees.
     */
    fun rotateSpineBoneToAngle(angleInRad: Float) {
        skeletonControl.armature.getJoint(LegendsOfRaavana.SpineBoneToRotateArmatureMask)
            .localRotation = Quaternion().fromAngleAxis(angleInRad, Vector3f.UNIT_Y)
    }

    fun resetSpineBoneRotation() {
        skeletonControl.armature.getJoint(LegendsOfRaavana.SpineBoneToRotateArmatureMask)
            .setLocalRotation(Quaternion.IDENTITY)
    }

    /**
     * toAngles fills x, y and z angles, so a turn set by rotateSpineBoneToAngle shows up at index
     * 1.
     */
    val spineBoneAngleInRadian : Array<Float>
        get() {
        val array = floatArrayOf(0.0f, 0.0f, 0.0f)
        skeletonControl.armature.getJoint(LegendsOfRaavana.SpineBoneToRotateArmatureMask)
            .localRotation.toAngles(array)
        return array.toTypedArray()
    }


    fun setMaterialForPlayer(material : Material, npcNode : Node) {
         // Every Geometry under the node gets generated tangents, which the normal map needs, and
         // then the shared material.
         npcNode.depthFirstTraversal(SceneGraphVisitor {
            if (it is Geometry) {
                TangentBinormalGenerator.generate(it.mesh)
                it.material = material;
            }
        })
    }

    override fun updateOnHitByLRShoot(hitByNPCData: NPCAbstract?, onHitAnimString: String, tpf: Float) {
    }
}
