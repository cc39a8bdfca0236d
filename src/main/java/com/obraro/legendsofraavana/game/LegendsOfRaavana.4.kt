package com.obraro.legendsofraavana.game

import com.jme3.app.SimpleApplication
import com.jme3.app.state.BaseAppState
import com.jme3.audio.AudioNode
import com.jme3.bullet.control.RigidBodyControl
import com.jme3.material.Material
import com.jme3.math.ColorRGBA
import com.jme3.math.Transform
import com.jme3.scene.Node
import com.obraro.legendsofraavana.Interfaces.TouchHandlerLevelWiseInterface
import com.obraro.legendsofraavana.game.AppControls.PlayerCharacterControl
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi

@Suppress("TooManyFunctions", "RedundantSuspendModifier", "TooGenericExceptionCaught")
class LegendsOfRaavana : SimpleApplication() {

    /**
     * Checks whether the collision detection is in progress.
     */
    var collisionDetectionInProgress = false

    var throwHasBeenCalled = false

    /**
     * Player character control
     */
    val playerCharacterControl: PlayerCharacterControl by lazy {
        PlayerCharacterControl()
    }
    // Material for the collectible
    val collectibleMaterial: Material by lazy {
        // Lazy delegates use a lock by default, so a first read from the coroutine scopes and the
        // render thread still builds a single material.
        setupMaterial(context = this@LegendsOfRaavana,
            MaterialType.LIGHTING_TYPE, true, false)
    }
    // Material for the portal
    val portalMaterial: Material by lazy {
        setupMaterial(context = this@LegendsOfRaavana,
            MaterialType.LIGHTING_TYPE, false, false, ColorRGBA.White)
    }
    val arrowBallMaterial: Material by lazy {
        setupMaterial(context = this@LegendsOfRaavana,
            MaterialType.LIGHTING_TYPE, true, false)
    }
    // Material for tree physics
    val treesPhysicsMaterial: Material by lazy {
        setupMaterial(
            context = this@LegendsOfRaavana,
            MaterialType.LIGHTING_TYPE, true, false, ColorRGBA.Green
        )
    }

    val treesBark1Material: Material by lazy {
        setupMaterial(
            context = this@LegendsOfRaavana,
            MaterialType.LIGHTING_TYPE, true, true, ColorRGBA.White
        )
    }

    // Bark2 material
    val treesBark2Material: Material by lazy {
        setupMaterial(
            context = this@LegendsOfRaavana,
            MaterialType.LIGHTING_TYPE, true, true, ColorRGBA.White
        )
    }

    // Leaf1 material
    val treesLeaf1Material: Material by lazy {
        setupMaterial(
            context = this@LegendsOfRaavana,
            MaterialType.LIGHTING_TYPE, true, true, ColorRGBA.White
        )
    }

    // Leaf2 material
    val treesLeaf2Material: Material by lazy {
        setupMaterial(
            context = this@LegendsOfRaavana,
            MaterialType.LIGHTING_TYPE, true, true, ColorRGBA.White
        )
    }

    // Node for the collectible
    val collectibleShellNode: Node = Node(Constants.SCENE_COLLECTIBLE_SHELL_NODE_NAME)

    // Node for the portal
    val portalNode: Node = Node(Constants.SCENE_PORTAL_NODE_NAME)

    /**
     * This is a different Node from the ARROW entry in mapOfWeaponNodes, even though both use the
     * same name.
     */
    val collectibleArrowNode: Node by lazy {
        Node(Constants.SCENE_COLLECTIBLE_ARROW_BALL_NODE_NAME)
    }

    /**
     * Reading either control before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var staticLevelScenePhysicsControl: RigidBodyControl
    lateinit var staticLevelTerrainPhysicsControl: RigidBodyControl

    /**
     * Work launched here runs on Default's background threads, not on the jME render thread.
     */
    val mainScope = CoroutineScope(context = Dispatchers.Default)

    /**
     * Capping parallelism at 1 makes collision jobs run one after another, never overlapping,
     * while still using Default's shared threads. limitedParallelism needs the experimental
     * opt-in.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val collisionDetectionScope = CoroutineScope(context = Dispatchers.Default.limitedParallelism(parallelism = 1))

    /**
     * Whether a move touch event has been detected.
     */
    var isMoveTouchEventDetected = false

    /**
     * When movement has happened for the first time
     */
    var hasUpdatedViewDirectionOnce = false

    /**
     * When movement is happening while the player is mounted
     */
    var hasUpdatedViewDirectionWhenMounted = false

    /**
     * Created on first access and exposed only through the BaseAppState API.
     */
    val throwableWeaponAppState: BaseAppState by lazy {
        ThrowableWeaponAppState()
    }

    /**
     * Touch movement values on the x-axis and y-axis
     */
    var dx = 0.0f
    /**
     * Raw per-event touch deltas, kept separate from the smoothed values that dxMoveSmoother and
     * dyMoveSmoother produce.
     */
    var dy = 0.0f

    /**
     * Null when no level state is set, so callers must check it before use.
     */
    var currentLevelState: LevelAppStateAbstract? = null

    /**
     * The touch handler for the current level
     */
    var currentTouchHandler: TouchHandlerLevelWiseInterface? = null

    /**
     * List of all the level app states
     */
    val listOfLevelStates: List<LevelAppStateAbstract> = listOf(
        Level1AppState()
    )

    // Map of the input touch handlers for each of the levels
    val mapOfTouchHandlers: Map<Int, TouchHandlerLevelWiseInterface> by lazy {
        // Keys are positions in listOfLevelStates, so key 0 pairs with Level1AppState. A level
        // added to that list needs a handler under its index, or the lookup returns null.
        mapOf(Pair(first = 0, second = Level1TouchHandler(application = this@LegendsOfRaavana)))
    }

    /**
     * Common Particle Material
     */
    val particleMaterial: Material by lazy {
        // Unshaded, so particle colour ignores scene lighting.
        setupMaterial(context = this@LegendsOfRaavana,
            MaterialType.UNSHADED_TYPE, true, true, ColorRGBA.Yellow)
    }

    // Map of all the nodes for different weapons
    val mapOfWeaponNodes: Map<WeaponType, Pair<Node, Transform>> = mapOf(
        WeaponType.ARROW to Pair(
            first = Node(Constants.SCENE_COLLECTIBLE_ARROW_BALL_NODE_NAME),
            second = Transform()
        )
    )

    /**
     * FIRE is opaque, while AURA is transparent so it blends over what lies behind it. Neither
     * reacts to lights.
     */
    val materialForEachVFXType: Map<VFXType, Material> by lazy {
        mapOf<VFXType, Material>(
            Pair(
                first = VFXType.FIRE,
                second = setupMaterial(context = this@LegendsOfRaavana,
                    materialType = MaterialType.UNSHADED_TYPE,
                    transparent = false,
                    acceptsLight = false,
                    reflectColor = ColorRGBA.White)
            ),
            Pair(
                first = VFXType.AURA,
                second = setupMaterial(context = this@LegendsOfRaavana,
                    materialType = MaterialType.UNSHADED_TYPE,
                    transparent = true,
                    acceptsLight = false,
                    reflectColor = ColorRGBA(7f/255f, 218f/255f, 249f/255f, 1f))
            )
        )
    }

    /**
     * Smoothers for the touch movement on the x-axis and y-axis
     */
    val dxMoveSmoother: TouchMoveSmoother = TouchMoveSmoother(this@LegendsOfRaavana)
    val dyMoveSmoother: TouchMoveSmoother = TouchMoveSmoother(this@LegendsOfRaavana)

    /**
     * SFX and music
     */
    val ambientNatureSound: AudioNode by lazy {
        // Built lazily so audioRenderer, which SimpleApplication only sets once the app has
        // started, is in place on first access. The node is then reused for every play.
        audioRenderer.getSfx(Constants.MUSIC_LIB_AMBIENT_NATURE).apply {
            isLooping = true
            // Non-positional, so the ambience plays at the same level wherever the listener is.
            isPositional = false
            // Kept well below the one-shot effects (4f to 8f) so background sound sits under
            // gameplay cues.
            volume = 0.5f
            setReverbEnabled(true)
        }
    }
    val playerFootStepSound: AudioNode by lazy {
        audioRenderer.getSfx(Constants.MUSIC_LIB_FOOT_STEP_TECHNO).apply {
            // One-shot, so each play call sounds a single step.
            isLooping = false
            isPositional = false
            // Gains above 1 boost this clip over the others. For example, 8f here is sixteen times
            // the ambient 0.5f.
            volume = 8f
            setReverbEnabled(true)
        }
    }
    val playerOnHitSound: AudioNode by lazy {
        audioRenderer.getSfx(Constants.MUSIC_LIB_PLAYER_ON_HIT).apply {
            isLooping = false
            isPositional = false
            volume = 4f
            setReverbEnabled(true)
        }
    }
    val playerOnDeadSound: AudioNode by lazy {
        audioRenderer.getSfx(Constants.MUSIC_LIB_PLAYER_IS_DEAD).apply {
            isLooping = false
            isPositional = false
            volume = 8f
            setReverbEnabled(true)
        }
    }
    val arrowSound: AudioNode by lazy {
        audioRenderer.getSfx(Constants.MUSIC_LIB_ARROW_HIT_ENEMY).apply {
            isLooping = false
            isPositional = false
            volume = 4f
            setReverbEnabled(true)
        }
    }
    val throwSound: AudioNode by lazy {
        audioRenderer.getSfx(Constants.MUSIC_LIB_THROW).apply {
            isLooping = false
            isPositional = false
            volume = 4f
            setReverbEnabled(true)
        }
    }
    val raavanaShockwaveSound: AudioNode by lazy {
        audioRenderer.getSfx(Constants.MUSIC_LIB_RAAVANA_SHOCKWAVE_FORM_ARMOUR).apply {
            isLooping = false
            isPositional = false
            volume = 8f
            setReverbEnabled(true)
        }
    }
    val raavanaLeftRightSwooshSound: AudioNode by lazy {
        audioRenderer.getSfx(Constants.MUSIC_LIB_RAAVANA_SWOOSH).apply {
            isLooping = false
            isPositional = false
            volume = 8f
            setReverbEnabled(true)
        }
    }
    val armourHitSound: AudioNode by lazy {
        audioRenderer.getSfx(Constants.MUSIC_LIB_ARROW_HIT_ARMOUR).apply {
            isLooping = false
            isPositional = false
            volume = 4f
            setReverbEnabled(true)
        }
    }

}
