package com.obraro.legendsofraavana.game

import android.content.Context
import com.jme3.app.SimpleApplication
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.collision.shapes.CapsuleCollisionShape
import com.jme3.bullet.control.CharacterControl
import com.jme3.bullet.control.RigidBodyControl
import com.jme3.effect.ParticleEmitter
import com.jme3.input.controls.TouchListener
import com.jme3.input.event.TouchEvent
import com.jme3.light.AmbientLight
import com.jme3.light.DirectionalLight
import com.jme3.material.Material
import com.jme3.material.RenderState
import com.jme3.math.ColorRGBA
import com.jme3.math.Quaternion
import com.jme3.math.Transform
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.instancing.InstancedNode
import com.obraro.legendsofraavana.Interfaces.TouchHandlerLevelWiseInterface
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.PlayerHorseControl
import com.obraro.legendsofraavana.data.WeaponsParticleEffectsData
import com.obraro.legendsofraavana.game.AppControls.CameraControl
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * This is the jME SimpleApplication for the game. It owns the scene root nodes, physics, lights,
 * materials and sounds. Touch input is forwarded to the handler of the current level.
 */
class LegendsOfRaavana: SimpleApplication() {

  companion object {

    const val ArrowSoundFileName = "Sounds/Arrow.ogg"
    const val GROUP_POLYGON_CHECK_INTERVAL = 5.5f
    const val LAST_PASSED_LEVEL_FOR_KING = 4
    const val LRShootZoneAngleInDegrees = 45.0f
    const val LRShootZoneDistance = 5.0f
    const val LRShootZoneHeightDiff = 0.5f
    const val MAX_INTERVAL_BETWEEN_NPC_SHOOT = 20.0f
    const val MISSION_FAILED_RELAUNCH_DELAY = 5000L
    const val NpcMultiThowableRootNodeName = "NpcMultiThrowableRootNode"
    /**
     * π / 8 ≈ 3.1415927 / 8 ≈ 0.3926991 radians, which is 22.5 degrees.
     */
    const val PI_BY_EIGHT = 0.3926991f
    const val PLAYER_PATH_TRACE_INTERVAL = 1.5f
    const val ThrowSoundFileName = "Sounds/Throw.ogg"
    const val TrishulThrowSoundFileName = "Sounds/TrishulShoot.ogg"
    const val agniGunAttackAnimName = "AgniGunAttack"
    const val airaavatMountMarker = "ElephantMountOriginMarker.001"
    const val ambientNatureSoundFileName = "Sounds/AmbientBackground.ogg"
    const val armourhitMetalSoundFileName = "Sounds/ArmourHit.ogg"
    const val arrowEnergyBallObjectName = "ArrowBall"
    const val arrowNameCheck = "Arrow"
    const val bowAttackAnimName = "BowAttack"
    const val bowPullAnimName = "BowPullOnly"
    const val bowRigShootFrameLengthAtRelease = 0.7f
    const val cameraNodeName = "Camera"
    const val creeperCloseThrowAttackAnimName = "CloseAttack"
    const val creeperStandAnimName1 = "Stand1"
    const val creeperStandAnimName2 = "Stand2"
    const val creeperThrowAttackAnimName = "Attack1"
    const val dandaVFXAttackAnimName = "DandaVFXAttack"
    const val deadThrowLRVFXAnimName = "DeadThrowLRVFX"
    const val emitterRootNodeName = "EmitterRootNode"
    const val hitLeftRightStabAnimName = "HitLeftRightStab"
    const val hitObjectAttachNodeName = "spine_hit_object_attachnode"
    const val hitObjectGeomName = "hitObject"
    const val hitThrowVFXAnimName = "HitThrowVFX"
    const val horseMountMarker = "HorseMountMarker"
    const val jumpAnimName = "Jump"
    const val kuberaArmySaddleBowAttack = "SaddleBowAttack"
    const val kuberaArmySaddleThrowAttack = "SaddleThrowAttack"
    const val leftRightAttackAnimName = "LeftRightAttack"
    const val levelSceneRootNodeName = "LevelSceneRootNode"
    const val levelTerrainRootNodeName = "LevelTerrainRootNode"
    const val lizardAttackAnimName = "Attack"
    const val max_Height_For_Heuristic_Cost_1 = 7.0f
    const val mountAnimName = "mount"
    const val mountBowAttackAnimName = "mountBowAttack"
    const val mountThrowAttackAnimName = "mountThrowAttack"
    const val mountTriggerRadius = 5.0f
    const val mountVfxPoseAnimName = "mountVFXPose"
    const val mountsRootNodeName = "MountsRootNode"
    const val npcMarkerChangeDistance = 1.35f
    const val npcMarkerLengthThresholdPercent = 0.05f
    const val npcMarkerStrayDistanceMargin = 3.5f
    const val npcRootNodeName = "NPCRootNode"
    const val npcVFXShootSoundFileName = "Sounds/npcVfxShoot.ogg"
    const val playerFootStepSoundFileName = "Sounds/FootStep.ogg"
    const val playerLeftRightStabAnimLengthHit = 0.68f
    const val playerMountsRootNodeName = "playerMountsRootNode"
    const val playerOnDeadSoundFileName = "Sounds/OnDead.ogg"
    const val playerOnHitSoundFileName = "Sounds/OnHit.ogg"
    const val playerRootNodeName = "PlayerRootNode"
    const val playerShockwaveHitAnimLengthFactor = 0.5f
    const val playershockwaveBlastRadius = 30.0f
    const val portalDistanceMarginMin = 5.5f
    const val pushpakaMountMarker = "PushkapaAttachMarker"
    const val raavanaLeftRightSwooshSoundFileName = "Sounds/RaavanLeftRightSwoosh.ogg"
    const val raavanaShockwaveSoundFileName = "Sounds/RaavanShockwave.ogg"
    const val rightWalk45AnimName = "RightWalk45"
    const val rightWalk90AnimName = "RightWalk90"
    const val runAnimName = "Run"
    const val shockwaveAttackAnimName = "ShockwaveAttack"
    /**
     * This is a companion member, so every LegendsOfRaavana instance in the process shares it, and
     * it outlives any single instance.
     */
    private var shockwaveEmitter: ParticleEmitter? = null
    const val standAnimName = "Stand"
    const val suryaChariotMountMarker = "SuryaRathaMountMarker.001"
    const val thowableRootNodeName = "ThrowableRootNode"
    const val throwAnimLengthAtRelease = 0.22f
    const val throwAttackAnimName = "ThrowAttack"
    const val totalWeaponVFXEffect = 3
    const val varunaCrawlAnimName = "Crawl"
    const val varunaCrawlStandAnimName = "CrawlStand"
    const val varunaRiseUpAnimName = "RiseUp"
    const val vegetationInstanceNodeName = "VegetationInstanceNodeName"
    const val vegetationRootNodeName = "VegetationPhysicsGeomRootNode"
    const val vfxPoseAnimName = "VFXPose"
    const val vfxWeaponLoadingTime = 2.5f
    const val walkAnimName = "Walk"
    const val weaponLHandAttachNodeIndex = 1
    const val weaponLHandAttachNodeName = "weapon.L_attachnode"
    const val weaponRHandAttachNodeIndex = 2
    const val weaponRHandAttachNodeName = "weapon.R_attachnode"

    private val listOfNPCHolderWithHitObject: List<String>
    private val cameraNodeTranslation: Vector3f
    private val cameraNodeUnmountedZTranslation: Float
    private val cameraNodeMountedZTranslation: Float
    private val cameraNodeInitialRotation: Quaternion
    private val cameraNodeNearPointTranslation: Vector3f
    private val appendedVFXName: String
    private val lowerBodyLayerName: String
    private val upperBodyLayerName: String
    private val lowerBodyBoneNameListArmatureMask: List<String>
    private val onlySpineBoneArmatureMask: String
    private val SpineBoneToRotateArmatureMask: String
    private val hitAnimStartRandom: Array<Float>
    private val hitAnimStartRandomForSimpleNPC: Array<Float>
    private val lightBlueSun: ColorRGBA
    private val lightOrangeSun: ColorRGBA
    private val lightYellowSun: ColorRGBA
    private val lightsArray: Array<ColorRGBA>
    private val sunLightDirection: Array<Vector3f>
    private val spriteSheetBaseAddress: String
    private val weaponVFXEmitterMap: Map<WeaponType, WeaponsParticleEffectsData>
    /**
     * These timers live in the companion too, so they carry over across instances rather than
     * resetting with a new app.
     */
    private var collectibleMaterialTimer = 0f
    private var arrowBallMaterialTimer = 0f
    private val hasStrayedRatioRandom: Array<Float>
    /**
     * This is kotlin.collections.ArrayDeque, imported explicitly, not java.util.ArrayDeque.
     */
    private val playerPathTrace: ArrayDeque<Vector3f>

    /**
     * The 512, 256 and 128 entries hold the same pair, so those three keys behave alike. get()
     * returns null for any key not listed.
     */
    private val mapOfLODTrisPerPixel: MutableMap<Int, Pair<Float, Float>> = mutableMapOf<Int, Pair<Float, Float>>().apply {
      put(1024, Pair(32f, 40f))
      put(768, Pair(24f, 50f))
      put(512, Pair(16f, 70f))
      put(256, Pair(16f, 70f))
      put(128, Pair(16f, 70f))
    }

  }


  private lateinit var androidContext: Context
  private val gameplayViewModel: GameplayViewModel = GameplayViewModel(this)

  private val touchListener by lazy {

    object: TouchListener {

      override fun onTouch(name: String?, event: TouchEvent?, tpf: Float) {


        // A null event is dropped here, before the handler check.
        event ?: return
        // if Null then current LevelAppState has not been setup yet || OR Not needed for the current AppState , so ignore
        val levelTouchHandler = currentTouchHandler ?: return

        levelTouchHandler.handleTouchInput(event)





      }
    }

  }

  /**
   * Every level state receives this same mapping name.
   */
  private val touchMapping = "SingleTap"
  private var isMoveTouchEventDetected = false

  /**
   * This stays null until a level installs its handler. Until then, onTouch drops every event.
   */
  private var currentTouchHandler: TouchHandlerLevelWiseInterface? = null

  private var dx: Float = 0f
  private var dy: Float = 0f
  private val dxMoveSmoother = TouchMoveSmoother()
  private val dyMoveSmoother = TouchMoveSmoother()



  private val crossHairNode = Node("CrosshairNode")
  /**
   * Reading this before it is assigned throws UninitializedPropertyAccessException, and the same
   * applies to the other lateinit properties.
   */
  lateinit var initialCrossNodePosition: Vector3f
  private var elaspedCrossHairScaleTime: Float = 0f

  private val healthBarNode = Node("HealthNode")

  private val transitionCurtainNode = Node("TransitionCurtainNode")
  /**
   * This is lazy because SimpleApplication creates assetManager only during initialize(). Reading
   * this, or any other lazy asset or audio property here, before then would hit an unset
   * assetManager.
   */
  private val transitionCurtainmaterial by lazy {
    Material(assetManager, "Materials/DefaultTransparent.j3md").apply {
      setColor("Color", ColorRGBA.Black)
      setFloat("AlphaDiscardThreshold" , 0.92f)
      additionalRenderState.blendMode = RenderState.BlendMode.Alpha
      // Depth test stays on so the curtain is hidden behind nearer geometry. Depth write is off so
      // this blended surface does not block anything drawn after it.
      additionalRenderState.isDepthTest = true
      additionalRenderState.isDepthWrite = false
      // Culling is off so the curtain shows from both sides.
      additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off
    }
  }

  private val playerOnHitAuraGuiNode = Node("PlayerOnHitGuiNode")


  private val levelTerrainRootNode = Node(levelTerrainRootNodeName)


  private val levelSceneRootNode = Node(levelSceneRootNodeName)

  private var sky: Geometry? = null

  // Physics Objects
  private val vegetationPhysicsGeometries = listOf<RigidBodyControl>()
  private val vegetationPhysicsGeomRootNode = Node(vegetationRootNodeName)







  private val instanceNode = InstancedNode(vegetationInstanceNodeName)

  private val npcRootNode = Node(npcRootNodeName)

  private val playerRootNode = Node(playerRootNodeName)

  private val emitterRootNode = Node(emitterRootNodeName)

  private val throwableRootNode = Node(thowableRootNodeName)
  private val NpcMultiThrowableRootNode = Node(NpcMultiThowableRootNodeName)

  private val mountRootNode = Node(mountsRootNodeName)

  private val playerMountRootNode = Node(playerMountsRootNodeName)
  private var playerMountControl: PlayerHorseControl? = null

  // Camera Objects
  private val cameraNode = Node(cameraNodeName)
  private lateinit var camControl: CameraControl


  // Lights Objects
  private val sun by lazy { DirectionalLight() }
  private val al by lazy { AmbientLight() }

  private val bulletAppState by lazy { BulletAppState() }

  private val playerCharacterControl by lazy {
    // CapsuleCollisionShape takes (radius, height, axis), and axis 1 is Y. The height excludes the
    // two end caps, so the capsule stands 0.2 + 2 × 0.8 = 1.8 units tall. The second argument,
    // 0.1, is the step height: the tallest ledge the character climbs without jumping.
    CharacterControl(CapsuleCollisionShape(0.8f, 0.2f, 1), 0.1f)
  }

  // Materials Objects
  private val collectibleMaterial by lazy { assetManager.loadMaterial("Materials/InVisibleColorLight.j3m") }
  private val portalMaterial by lazy { assetManager.loadMaterial("Materials/InVisibleColorLight.j3m") }
  private val arrowBallMaterial by lazy { assetManager.loadMaterial("Materials/InVisibleColorLightNormalMaps.j3m") }


  private val treesPhysicsMaterial: Material by lazy {
    assetManager.loadMaterial("Materials/TreesDefaultShared.j3m")
  }

  /**
   * Each constructor call builds a distinct Material. Parameters set on treesBark1Material
   * therefore do not change treesBark2Material, and the same holds for the two leaf materials.
   */
  private val treesBark1Material: Material by lazy {
    Material(assetManager, "Materials/BarkShader.j3md")

  }
  private val treesBark2Material: Material by lazy {
    Material(assetManager, "Materials/BarkShader.j3md")
  }
  private val treesLeaf1Material: Material by lazy {
    Material(assetManager, "Materials/LeafShader.j3md").apply {
      // Leaves render from both faces, so thin leaf geometry stays visible from behind.
      additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off
    }
  }
  private val treesLeaf2Material: Material by lazy {
    Material(assetManager, "Materials/LeafShader.j3md").apply {
      additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off
    }
  }

  // Full Shells not the individual Shell Nodes
  private val collectibleShellNode = Node("")
  private val portalNode = Node("")
  private val collectibleArrowNode by lazy { Node("") }

  // Coroutine Scope
  private val mainScope = CoroutineScope(Dispatchers.Main)
  /**
   * Coroutines launched here run on a background pool, not the jME render thread. Any change to
   * spatials attached to rootNode has to be handed back to that thread, for example with enqueue.
   */
  private val collisionDetectionScope = CoroutineScope(Dispatchers.Default)

  // Flag parameters
  private var hasUpdatedViewDirectionOnce: Boolean = false
  private var hasUpdatedViewDirectionWhenMounted: Boolean= false
  private var collisionDetectionInProgress: Boolean = false
  private var pickingCollisionInProgress: Boolean = false
  private var lastPickingCollisionTime: Long = 0L
  private var isGameOver: Boolean = false
  private var isRendererLoaded: Boolean = false
  private var throwHasBeenCalled: Boolean = false


  lateinit var staticLevelScenePhysicsControl: RigidBodyControl
  lateinit var staticLevelTerrainPhysicsControl: RigidBodyControl

  private var levelTransitionInProgress: Boolean = false


  // LevelStates
  private val throwableWeaponAppState by lazy { ThrowableWeaponAppState() }
  /**
   * The list order is TempleLevel2State, DesertLevel1State, SnowLevel3State, which does not follow
   * the numbers in the class names. Code that indexes this list must use this order.
   */
  private val listOfLevelStates: List<LevelAppStateAbstract> =
    listOf(
      TempleLevel2State(this,touchMapping),
      DesertLevel1State(this, touchMapping),
      SnowLevel3State(this, touchMapping)
    )

  private lateinit var currentLevelState: LevelAppStateAbstract

  /**
   * Built once on first access, with one handler per LevelIdentifiers key. The same handler
   * instance is reused each time its level is entered.
   */
  private val mapOfTouchHandlers by lazy {
    mapOf(
      LevelIdentifiers.STAND_ALONE_FIELD_0 to StandAloneFieldLevelTouchHandler(this),
      LevelIdentifiers.DESERT_FIELD_1 to DesertLevelTouchHandler(this),
      LevelIdentifiers.HOLY_TEMPLE_2 to ConcreteHolyTempleTouchHandler(this),
      LevelIdentifiers.ICE_CAVE_3 to ConcreteIceCaveTouchHandler(this),
      LevelIdentifiers.LAVA_FIELD_4 to LavaFieldTouchHandler(this),
      LevelIdentifiers.VAIKUNTA_5 to VaikuntaLevelTouchHandler(this),
      LevelIdentifiers.OBRARO_6 to ObraroLevelTouchHandler(this) ,
      LevelIdentifiers.MAIN_SCENE_7 to MainSceneLevelTouchHandler(this),
      LevelIdentifiers.RAAVANA_PALACE_8 to RaavanaPalaceTouchHandler(this)
    )
  }

  // Weapon VFX Objects
  private val particleMaterial by lazy { Material(assetManager, "Common/MatDefs/Misc/Particle.j3md") }
  /**
   * Each weapon type maps to its node and a Transform kept alongside it.
   */
  private val mapOfWeaponNodes = mutableMapOf<WeaponType, Pair<Node, Transform>>()
  private val materialForEachVFXType by lazy { mutableMapOf<WeaponType, Material>() }



  /**
   * Ambient
   */

  private val ambientNatureSound by lazy {
    // DataType.Buffer loads the whole file into memory instead of streaming it.
    val audioNode = AudioNode(assetManager, ambientNatureSoundFileName, AudioData.DataType.Buffer).apply {
      isLooping = true
      // Non-positional, so volume does not depend on where the listener is. Looping keeps the
      // ambience playing until it is stopped.
      isPositional = false
      // The node attaches itself to rootNode on first access of this property. Before that, the
      // sound is not in the scene at all.
      rootNode.attachChild(this)
    }


    audioNode
  }



  /**
   * Player
   */

  private val playerFootStepSound by lazy {
    val audioNode = AudioNode(assetManager, playerFootStepSoundFileName, AudioData.DataType.Buffer).apply {
      isLooping = false
      // Positional audio in jME needs a mono file. A stereo asset here will play without being
      // placed in 3D.
      isPositional = true
      rootNode.attachChild(this)
    }


    audioNode
  }

  private val playerOnHitSound by lazy {
    val audioNode = AudioNode(assetManager, playerOnHitSoundFileName, AudioData.DataType.Buffer).apply {
      isLooping = false
      isPositional = true
      rootNode.attachChild(this)
    }


    audioNode
  }

  private val playerOnDeadSound by lazy {
    val audioNode = AudioNode(assetManager, playerOnDeadSoundFileName, AudioData.DataType.Buffer).apply {
      isLooping = false
      isPositional = true
      rootNode.attachChild(this)
    }


    audioNode
  }



  /**
   * Bow Weapon
   */

  private val arrowSound by lazy {
    val audioNode = AudioNode(assetManager, ArrowSoundFileName, AudioData.DataType.Buffer).apply {
      isLooping = false
      isPositional = true
      rootNode.attachChild(this)

    }


    audioNode
  }



  /**
   * Throwable Weapon
   */
  private val throwSound by lazy {
    val audioNode = AudioNode(assetManager, ThrowSoundFileName, AudioData.DataType.Buffer).apply {
      isLooping = false
      isPositional = true
      rootNode.attachChild(this)
    }


    audioNode
  }


  /**
   * Raavana
   */

  private val raavanaShockwaveSound by lazy {
    val audioNode = AudioNode(assetManager, raavanaShockwaveSoundFileName, AudioData.DataType.Buffer).apply {
      isLooping = false
      isPositional = true
      rootNode.attachChild(this)
    }


    audioNode
  }



  private val raavanaLeftRightSwooshSound by lazy {
    val audioNode = AudioNode(assetManager, raavanaLeftRightSwooshSoundFileName, AudioData.DataType.Buffer).apply {
      isLooping = false
      isPositional = true
      rootNode.attachChild(this)
    }


    audioNode
  }



  /**
   * Armour Hit
   */

  private val armourHitSound by lazy {
    val audioNode = AudioNode(assetManager, armourhitMetalSoundFileName, AudioData.DataType.Buffer).apply {
      isLooping = false
      isPositional = true
      rootNode.attachChild(this)
    }


    audioNode
  }




}
