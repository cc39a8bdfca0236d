package com.obraro.legendsofraavana.game

import android.content.Context
import com.jme3.app.SimpleApplication
import com.jme3.asset.ModelKey
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.control.RigidBodyControl
import com.jme3.light.AmbientLight
import com.jme3.light.DirectionalLight
import com.jme3.material.Material
import com.jme3.math.Transform
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.instancing.InstancedNode
import com.jme3.util.clone.Cloner
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.PlayerHorseControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.ThrowableWeaponsAppState
import com.obraro.legendsofraavana.game.AppControls.CameraControl
import com.obraro.legendsofraavana.game.AppControls.PlayerCharacterControl
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerChariotMountTouchHandler
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerHorseMountTouchHandler
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerNPCTouchHandler
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

// This file shows part 3 of 16 of the LegendsOfRaavana class. This part holds the
// scene node, material, light and sound fields, their accessors, and the constructor
// that sets them up. It uses these members declared in other parts:
//   companion object
//   class TouchMoveSmoother
//   inner class myTouchListener
class LegendsOfRaavana(
    androidContext: Context?,
    val gameplayViewModel: GameplayViewModel,
) :
    SimpleApplication() {
    var isRendererLoaded = false
    val crossHairNode = Node("crossHair")
    val healthBarNode = Node("healthBar")
    val transitionCurtainNode = Node("TransitionCurtain")

    /**
     * jME assigns assetManager while the application initializes, not when this object is
     * constructed, so every material, model and sound built from it here is lazy and must not be
     * touched before then.
     */
    val transitionCurtainmaterial by lazy {
        val material = Material(
            assetManager,
            "Common/MatDefs/Light/Lighting.j3md"
        )
        material
    }

    val playerOnHitAuraGuiNode = Node()

    val levelTerrainRootNode = Node("LevelTerrainRootNode")

    val levelSceneRootNode = Node("LevelSceneRootNode")

    val vegetationPhysicsGeometries = mutableListOf<RigidBodyControl>()
    val vegetationPhysicsGeomRootNode = Node("VegetationPhysicsGeomRootNode")
    val instanceNode = InstancedNode("VegetationInstanceNodeName")
    val npcRootNode = Node("NPCRootNode")
    val playerRootNode = Node("PlayerRootNode")
    val emitterRootNode = Node("EmitterRootNode")
    val throwableRootNode = Node("ThrowableRootNode")
    val NpcMultiThrowableRootNode = Node("NpcMultiThrowableRootNode")
    val mountRootNode = Node("MountsRootNode")
    val playerMountRootNode = Node("playerMountsRootNode")
    var playerMountControl: PlayerHorseControl? = null
    val cameraNode = Node("Camera")
    val sun: DirectionalLight by lazy { DirectionalLight() }
    val al: AmbientLight by lazy { AmbientLight() }

    val bulletAppState: BulletAppState by lazy { BulletAppState() }
    /**
     * Built on first access, not in the constructor, because it needs assetManager, renderManager
     * and camera from the running application. The weapon is read from gameplayViewModel at that
     * moment, with SIMPLEMACE used when there is no current weapon or weapon type.
     */
    private val playerCharacterControl: PlayerCharacterControl by lazy {
        val pathFindingMapsContainer = LevelAppStateAbstract.PathFindingMapsContainer()
        val polygonCheckContainer = LevelAppStateAbstract.PolygonCheckContainer()
        PlayerCharacterControl(
            pathFindingMapsContainer,
            polygonCheckContainer,
            assetManager,
            rootNode,
            bulletAppState,
            renderManager,
            gameplayViewModel.currentWeapon?.weaponType ?: WeaponType.SIMPLEMACE,
            null,
            null,
            materialForEachVFXType,
            camera,
            gameplayViewModel,
            GameHelper.levelsJsonConfig?.lastPassedLevel?.get(),
        )
    }


    private val collectibleShellNode = Node("collectibleShell")
    private val portalNode = Node("portalNode")
    /**
     * The cached model is used when there is one, and the model is loaded otherwise. The cast
     * throws if the model's root spatial is not a Node.
     */
    private val collectibleArrowNode by lazy {
        (assetManager.getFromCache(ModelKey("Models/Raavana/RaavanaKing/FancyArrowRaavana.j3o"))
            ?: assetManager.loadModel("Models/Raavana/RaavanaKing/FancyArrowRaavana.j3o")) as Node
    }
    private val collectibleMaterial by lazy {
        Material(
            assetManager,
            "MatDefs/LightningCustom.j3md"
        )
    }
    private val portalMaterial by lazy {
        Material(
            assetManager,
            "Common/MatDefs/Light/Lighting.j3md"
        )
    }
    private val arrowBallMaterial by lazy {
        Material(
            assetManager,
            "MatDefs/LightningCustom.j3md"
        )
    }

    private val treesPhysicsMaterial by lazy {
        Material(
            assetManager,
            "Common/MatDefs/Light/Lighting.j3md"
        )
    }
    private val treesBark1Material by lazy { assetManager.loadMaterial("Materials/Generated/TreesAndBush/bark1.j3m") }
    private val treesBark2Material by lazy { assetManager.loadMaterial("Materials/Generated/TreesAndBush/bark2.j3m") }
    private val treesLeaf1Material by lazy { assetManager.loadMaterial("Materials/Generated/TreesAndBush/Leaf1.j3m") }
    private val treesLeaf2Material by lazy { assetManager.loadMaterial("Materials/Generated/TreesAndBush/Leaf2.j3m") }
    var sky: Geometry? = null

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in the scope. The
     * handler prints any uncaught exception instead of letting it crash the app.
     */
    private val mainScope =
        kotlinx.coroutines.CoroutineScope(Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        })
    /**
     * Same failure handling as mainScope, but the work runs on the Android main dispatcher, not
     * the IO pool.
     */
    private val collisionDetectionScope =
        kotlinx.coroutines.CoroutineScope(Dispatchers.Main + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        })

    private val throwableWeaponAppState: ThrowableWeaponsAppState by lazy {
        ThrowableWeaponsAppState()
    }

    //it holds states of all the levels
    private val listOfLevelStates = mutableListOf<LevelAppStateAbstract>()
    var camControl: CameraControl? = null
    var levelTransitionInProgress = false
    var androidContext: Context? = androidContext
    /**
     * Reading either lateinit property before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var initialCrossNodePosition: Vector3f
    lateinit var staticLevelTerrainPhysicsControl: RigidBodyControl
    private val mapOfTouchHandlers by lazy {
        mutableMapOf(
            1 to PlayerNPCTouchHandler.getInstance(this),
            2 to PlayerHorseMountTouchHandler.getInstance(this),
            3 to PlayerChariotMountTouchHandler.getInstance(this),
        )
    }

    val particleMaterial by lazy {
        Material(
            assetManager,
            "Common/MatDefs/Misc/Particle.j3md"
        )
    }

    var isGameOver = false
    private val touchListener by lazy { myTouchListener(this) }
    private val touchMapping = "Touch"
    var lastPickingCollisionTime: Long = 0L
    var elaspedCrossHairScaleTime = 0f
    private val mapOfWeaponNodes = mutableMapOf<WeaponType, Pair<Node, Transform>>()

    // VFX types with vfx == 0 share the particle material, all others get their own deep clone of it
    val materialForEachVFXType: Map<VFXType, Material> by lazy {
        val map = mutableMapOf<VFXType, Material>()
        for (type in VFXType.entries) {
            if (type != VFXType.NONE) {
                if (type.vfx == 0) {
                    map[type] = particleMaterial
                    continue
                }
                map[type] = Cloner.deepClone(particleMaterial)
            }
        }
        // Returned as a read-only copy, so callers cannot add or replace entries.
        map.toMap()
    }


    /**
     * The x and y touch deltas are smoothed separately, so each axis has its own smoother.
     */
    private val dxMoveSmoother = TouchMoveSmoother()
    private val dyMoveSmoother = TouchMoveSmoother()
    /**
     * The background loop is streamed, so its data is read as it plays. The short effects below
     * use Buffer, which loads the whole clip at once.
     */
    private val ambientNatureSound by lazy {
        AudioNode(
            assetManager, "Sounds/AmbientBackground.ogg",
            AudioData.DataType.Stream
        )
    }
    private val playerFootStepSound by lazy {
        AudioNode(
            assetManager, "Sounds/FootStep.ogg",
            AudioData.DataType.Buffer
        )
    }
    private val playerOnHitSound by lazy {
        AudioNode(
            assetManager, "Sounds/OnHit.ogg",
            AudioData.DataType.Buffer
        )
    }
    private val playerOnDeadSound by lazy {
        AudioNode(
            assetManager, "Sounds/OnDead.ogg",
            AudioData.DataType.Buffer
        )
    }
    private val arrowSound by lazy {
        AudioNode(
            assetManager, "Sounds/Arrow.ogg",
            AudioData.DataType.Buffer
        )
    }
    private val throwSound by lazy {
        AudioNode(
            assetManager, "Sounds/Throw.ogg",
            AudioData.DataType.Buffer
        )
    }

    private val raavanaShockwaveSound by lazy {
        AudioNode(
            assetManager, "Sounds/RaavanShockwave.ogg",
            AudioData.DataType.Buffer
        )
    }

    private val raavanaLeftRightSwooshSound by lazy {
        AudioNode(
            assetManager, "Sounds/RaavanLeftRightSwoosh.ogg",
            AudioData.DataType.Buffer
        )
    }
    /**
     * The file name comes from NPCAbstract, so this sound is the same one that name refers to
     * there.
     */
    private val armourHitSound by lazy {
        AudioNode(
            assetManager, NPCAbstract.npcHitSoundName,
            AudioData.DataType.Buffer
        )
    }
}
