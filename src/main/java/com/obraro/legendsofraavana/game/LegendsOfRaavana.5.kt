package com.obraro.legendsofraavana.game

import com.jme3.app.SimpleApplication
import com.jme3.bullet.control.RigidBodyControl
import com.jme3.effect.ParticleEmitter
import com.jme3.effect.ParticleMesh
import com.jme3.input.controls.TouchTrigger
import com.jme3.material.RenderState
import com.jme3.math.ColorRGBA
import com.jme3.math.FastMath
import com.jme3.math.Quaternion
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.renderer.queue.RenderQueue
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.shape.Cylinder
import com.jme3.scene.shape.Quad
import com.jme3.scene.shape.Sphere
import com.jme3.ui.Picture
import com.jme3.util.SkyFactory
import com.jme3.util.TangentBinormalGenerator
import com.obraro.legendsofraavana.Interfaces.LevelTouchHandlerAbstract
import com.obraro.legendsofraavana.Interfaces.TouchHandlerLevelWiseInterface
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.game.AppControls.CameraControl
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerNPCTouchHandler
import java.util.concurrent.atomic.AtomicInteger

class LegendsOfRaavana : SimpleApplication() {

    var currentTouchHandler: TouchHandlerLevelWiseInterface? = null

    private var sky: Geometry? = null

    private lateinit var gameplayViewModel: GameplayViewModel
    private lateinit var touchMapping: String

    private lateinit var crossHairNode: Node

    private lateinit var healthBarNode: Node
    private lateinit var transitionCurtainNode: Node
    private lateinit var playerOnHitAuraGuiNode: Node

    private lateinit var levelTerrainRootNode: Node
    private lateinit var levelSceneRootNode: Node
    private lateinit var vegetationPhysicsGeomRootNode: Node
    private lateinit var npcRootNode: Node
    private lateinit var playerRootNode: Node
    private lateinit var emitterRootNode: Node
    private lateinit var throwableRootNode: Node
    private lateinit var NpcMultiThrowableRootNode: Node
    private lateinit var mountRootNode: Node
    private lateinit var playerMountRootNode: Node

    private lateinit var cameraNode: Node

    private lateinit var collectibleShellNode: Node
    private lateinit var portalNode: Node

    private var camControl: CameraControl? = null

    private var currentLevelState: LevelAppStateAbstract? = null

    companion object {
        private var shockwaveEmitter: ParticleEmitter? = null
        private lateinit var cameraNodeTranslation: Vector3f
        private var cameraNodeUnmountedZTranslation: Float = 0f
        private lateinit var cameraNodeInitialRotation: Quaternion
    }


    override fun simpleInitApp() {
        // Mass 0 makes both bodies static, so physics never moves level geometry.
        setStaticLevelScenePhysicsControl(RigidBodyControl(0f))
        setStaticLevelTerrainPhysicsControl(RigidBodyControl(0f))
        // Fly-by camera is off; the move speed only matters if it is re-enabled.
        flyByCamera.isEnabled = false
        flyByCamera.moveSpeed = 100f
        setDisplayStatView(false)
        setDisplayFps(true)
        cam.frustumFar = 6000f


        // audio sets
        with(ambientNatureSound) {
            isPositional = false
            isLooping = true
            volume = 0.75f
            play()
        }

        with(playerFootStepSound) {
            isPositional = false
            maxDistance = 150f
            isLooping = true
            volume = 1.75f
        }

        with(playerOnHitSound) {

            isPositional = false
            isLooping = false

        }

        with(playerOnDeadSound) {
            isPositional = false
            isLooping = false
        }

        with(arrowSound) {
            isPositional = false
            isLooping = false
            maxDistance = 100f

        }
        with(throwSound) {
            isPositional = false
            isLooping = false
            maxDistance = 100f

        }
        with(raavanaShockwaveSound) {
            isPositional = false
            isLooping = false
            maxDistance = 100f

        }
        with(raavanaLeftRightSwooshSound) {
            isPositional = false
            isLooping = false
            maxDistance = 30f
        }
        with(armourHitSound) {
            isPositional = false
            isLooping = false
            maxDistance = 50f
            volume = 1f
        }

        //materials sets
        with(treesPhysicsMaterial) {

            setBoolean("UseMaterialColors", true)
            setColor("Ambient", ColorRGBA(0.8f, 0.8f, 0.8f, 1.0f))
            setColor("Diffuse", ColorRGBA(0.4f, 0.6f, 0.4f, 1.0f))
            setColor("Specular", ColorRGBA(0.0f, 0.6f, 0.0f, 1.0f))

        }
        with(treesBark2Material) {

            setBoolean("UseFog",true)
            setColor("FogColor", ColorRGBA(0.8f, 0.8f, 0.8f, 1.0f))
            // Fog starts at 400 and is full at 4000, inside the 6000 far plane, so distant trees
            // fade out before they are clipped.
            setVector2("LinearFog",Vector2f(400f,4000f))
            setBoolean("UseInstancing",true)
        }

        with(treesLeaf2Material) {

            setBoolean("UseFog",true)
            setColor("Ambient", ColorRGBA(0.8f, 0.8f, 0.8f, 1.0f))
            setColor("FogColor", ColorRGBA(0.8f, 0.8f, 0.8f, 1.0f))
            setVector2("LinearFog",Vector2f(400f,4000f))
            setBoolean("UseInstancing",true)
            additionalRenderState.blendMode = RenderState.BlendMode.Alpha
            additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off

            // Leaf texels with alpha below 0.3 are discarded instead of blended, so their
            // transparent edges do not hide what lies behind; culling is off so both sides of each
            // leaf draw.
            setFloat("AlphaDiscardThreshold",0.3f)
        }

        // Gui Nodes add to its parent node
        initGuiNodes(
            crossHairNode,
            addressOuter = "guiNode/CursorOuter512.png",
            nameInner = "CrossHairInner",
            addressInner = "guiNode/CursorInner512.png",
            width = settings.width / 10f,
            height = settings.width / 10f,
            )
        // The health bar is sized from screen height, unlike the square crosshair, which uses
        // width for both sides.
        initGuiNodes(
            healthBarNode,
            "HealthOuter",
            "guiNode/HealthBarOuter512.png",
            "HealthInner",
            "guiNode/HealthBarInner512.png",
            settings.width / 10f,
            settings.height / 10f,

            )
        // The health bar starts hidden.
        hideHealthBar()

        val playerAura = Picture("playerAura")
        playerAura.setImage(assetManager, "guiNode/PlayerOnHitAura512.png", true)
        playerAura.setWidth(settings.width / 3f)
        playerAura.setHeight((settings.height / 1.5f).toFloat())
        playerAura.setPosition(settings.width / 3f, 0f)

        // Index 0 keeps the aura as the node's first child.
        playerOnHitAuraGuiNode.attachChildAt(playerAura, 0)
        if (!guiNode.hasChild(playerOnHitAuraGuiNode)) {
            guiNode.attachChild(playerOnHitAuraGuiNode)
        }
        // Hidden until the player is hit.
        playerOnHitAuraGuiNode.cullHint = Spatial.CullHint.Always

        //Input mapping
        inputManager.addMapping(touchMapping, TouchTrigger(0))
        inputManager.addListener(getTouchListener(), touchMapping)

        // Lights Set
        al.color = ColorRGBA.White.mult(0.9f)
        // A bluish colour boosted past 1.0, e.g. red 118 * 4 / 255 ≈ 1.85, to brighten the
        // directional light.
        sun.color = ColorRGBA.fromRGBA255(118, 118, 250, 1).mult(4f)
        // Normalized so the light direction is a unit vector.
        sun.direction = Vector3f(-0.85f, -1.5f, -0.5f).normalizeLocal()

        rootNode.addLight(al)
        rootNode.addLight(sun)

        // Sky Set
        sky = SkyFactory.createSky(
            assetManager,
            "Textures/snowsky.png",
            SkyFactory.EnvMapType.EquirectMap
        ) as Geometry?
        sky?.material?.additionalRenderState?.depthFunc = RenderState.TestFunction.LessOrEqual

        if (sky != null)
            rootNode.attachChild(sky!!)

        with(rootNode) {
            attachChild(levelTerrainRootNode)
            attachChild(levelSceneRootNode)
            attachChild(npcRootNode)
            attachChild(playerRootNode)
            attachChild(emitterRootNode)
            attachChild(throwableRootNode)
            attachChild(mountRootNode)
            attachChild(playerMountRootNode)
            attachChild(NpcMultiThrowableRootNode)
            attachChild(vegetationPhysicsGeomRootNode)
        }

        //Materials Set
        with(collectibleMaterial) {

            setBoolean("isLava", false)
            setBoolean("UseMaterialColors", true)

            setColor("Ambient", ColorRGBA(0.8f, 0.8f, 0.8f, 1.0f))
            setColor("Diffuse", ColorRGBA(1.0f, 0.4f, 0.0f, 1.0f))
            setColor("Specular", ColorRGBA(0.5f, 0.4f, 0.0f, 1.0f))

            setTexture("DUDVMap", assetManager.loadTexture("Textures/waterDUDV.jpg"))
            setTexture("DiffuseMap", assetManager.loadTexture("Textures/Kubera Lanka/GoldFort/GoldFortDiffuseTile.jpg"))
            setTexture("NormalMap", assetManager.loadTexture("Textures/Kubera Lanka/SilverFort/SilverFortNormalTile.jpg"))
            setTexture("AlphaMap", assetManager.loadTexture("Textures/CollectiblesAlphaTile.jpg"))

            additionalRenderState.blendMode = RenderState.BlendMode.Alpha
            additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off
        }

        with(arrowBallMaterial) {

            setBoolean("isLava", false)
            setBoolean("UseMaterialColors", true)

            setColor("Ambient", ColorRGBA(0.8f, 0.8f, 0.8f, 1.0f))
            setColor("Diffuse", ColorRGBA(0.0f, 0.6f, 1.0f, 1.0f))
            setColor("Specular", ColorRGBA(0.0f, 1.0f, 1.0f, 1.0f))

            setTexture("DUDVMap", assetManager.loadTexture("Textures/waterDUDV.jpg"))
            setTexture("DiffuseMap", assetManager.loadTexture("Textures/CustomMaterial/sky.jpg"))
            setTexture("NormalMap", assetManager.loadTexture("Textures/Kubera Lanka/SilverFort/SilverFortNormalTile.jpg"))
            setTexture("AlphaMap", assetManager.loadTexture("Textures/CustomMaterial/CollectiblesAlphaTileLighten.jpg"))

            additionalRenderState.blendMode = RenderState.BlendMode.Alpha
        }

        with(portalMaterial) {
            setBoolean("UseMaterialColors", true)
            setColor("Ambient", ColorRGBA(0f, 0.7f, 1f, 1.0f))
            setColor("Diffuse", ColorRGBA(0.1f, 0.7f, 1f, 0.25f))
            setColor("Specular", ColorRGBA(0.1f, 0.3f, 1f, 1.0f))
            additionalRenderState.blendMode = RenderState.BlendMode.Alpha
            additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off
        }


        //Creating Collectible
        val collectibleGeometry = Geometry("SphereCollectible", Sphere(16, 16, 1.5f))
        // Tangents are needed for the normal map set on this material.
        TangentBinormalGenerator.generate(collectibleGeometry.mesh)

        collectibleGeometry.material = collectibleMaterial
        // The Transparent bucket sorts back to front so alpha-blended surfaces composite
        // correctly.
        collectibleGeometry.queueBucket = RenderQueue.Bucket.Transparent

        collectibleShellNode.attachChildAt(collectibleGeometry, 0)

        // CullHint.Always also hides the arrow node attached below, as a child inherits its
        // parent's cull hint.
        collectibleShellNode.setCullHint(Spatial.CullHint.Always) // Making Shell Invisible


        collectibleShellNode.attachChildAt(collectibleArrowNode, 1)
        // Offsets the arrow slightly along -Z inside the 1.5 radius shell.
        collectibleArrowNode.setLocalTranslation(Vector3f(0f, 0f, -0.6f))

        rootNode.attachChild(collectibleShellNode)

        shockwaveEmitter = ParticleEmitter(
            "NPCBOSSShockwaveEmitter",
            ParticleMesh.Type.Triangle,
            1
        )
        // The emitter holds a single particle.
        configureShockwaveParticle(emitter = shockwaveEmitter!!)


// ViewModel & State Managers
        with(gameplayViewModel) {
            // Without a level in the view model, continue after the level saved in the config, else start at level 1
            val currentLevel = getCurrentLevel().value ?: GameHelper.levelsJsonConfig?.currentLevel?.get()?.plus(1) ?: 1
            val currentSubLevel = getCurrentSubLevel()

            // Writes the chosen level back into the config as a new AtomicInteger, replacing the
            // previous instance.
            GameHelper.levelsJsonConfig?.currentLevel = AtomicInteger(currentLevel)
            currentLevelState = getState(currentLevel, currentSubLevel)
        }

        stateManager.attach(bulletAppState)  // taking care of all physics
        // Without a level state only physics and the later app states run.
        if (currentLevelState != null) stateManager.attach(currentLevelState)  // taking care of other levels

        val camera = getCamera()
        camControl = CameraControl.getInstance(camera, cameraNode, gameplayViewModel)

        PlayerNPCTouchHandler.getInstance(this).registerHandler()

        camControl?.let {
            // Throws unless currentTouchHandler is non-null and is a LevelTouchHandlerAbstract;
            // the handler registration above runs before this cast.
            it.setCurrentTouchHandler(currentTouchHandler!! as LevelTouchHandlerAbstract)
            // Overwrites the shared companion vector's Z with the unmounted offset before applying
            // it, so the camera always starts at the unmounted distance whatever Z was left there
            // earlier.
            cameraNodeTranslation.z = cameraNodeUnmountedZTranslation
            it.setCameraNodeLocalTranslation(cameraNodeTranslation)
            it.setCameraNodeLocalRotation(cameraNodeInitialRotation)
        }

        // The player control is added before the camera control, and jME updates a spatial's
        // controls in the order they were added, so each frame the camera reacts after the player
        // has moved.
        playerCharacterControl.npcData.getHolderNode().addControl(playerCharacterControl)

        camControl?.let {
            playerCharacterControl.npcData.getHolderNode().addControl(it)
        }

        playerCharacterControl.npcData.setArrowBallMaterial(arrowBallMaterial)

        stateManager.attach(throwableWeaponAppState)

        // Width 10 with height scaled by the screen's aspect ratio, e.g. a 1920x1080 camera gives
        // a 10 x 5.625 quad.
        val transitionQuadMesh = Quad(10f, cam.height * 10f / cam.width)
        val transitionCurtainGeometry = Geometry("LevelTransitionCurtain", transitionQuadMesh)

        with(transitionCurtainmaterial) {
            setBoolean("UseMaterialColors", true)
            setColor("Ambient", ColorRGBA.Black)
            // Multiplying by 0 also zeroes alpha, so the curtain starts fully transparent under
            // alpha blending.
            setColor("Diffuse", ColorRGBA.Black.mult(0f))
            additionalRenderState.blendMode = RenderState.BlendMode.Alpha
        }

        transitionCurtainGeometry.setMaterial(transitionCurtainmaterial)
        transitionCurtainGeometry.queueBucket = RenderQueue.Bucket.Transparent

        transitionCurtainNode.attachChild(transitionCurtainGeometry)

        rootNode.attachChild(transitionCurtainNode)

        val currentLevel = gameplayViewModel.getCurrentLevel().value
        // Reads only the view model's level; when it is null (the level came from the config or
        // defaulted to 1), no player mount is loaded.
        if (currentLevel != null) {
            loadPlayerMountIfLevelallows(
                currentLevel,
                gameplayViewModel.getCurrentSubLevel(),
            )
        }

        // An open tube (not closed) with radius 5.2 and height 6.5, built along the Z axis.
        val portalMesh = Cylinder(3, 12, 5.2f, 6.5f, false)
        val portalGeometry = Geometry("Portal", portalMesh)
        TangentBinormalGenerator.generate(portalGeometry.mesh)
        // Repeats the texture 2000 times along each texture axis.
        portalGeometry.mesh.scaleTextureCoordinates(Vector2f(2000f, 2000f))
        portalGeometry.material = portalMaterial
        portalGeometry.queueBucket = RenderQueue.Bucket.Transparent

        portalNode.attachChild(portalGeometry)
        // A quarter turn about X turns the tube's axis from Z onto Y so it stands upright.
        portalNode.rotate(FastMath.HALF_PI, 0f, 0f)
        // The portal starts hidden.
        portalNode.cullHint = Spatial.CullHint.Always
        portalNode.setLocalTranslation(Vector3f(0f, 0f, 0f))

        rootNode.attachChild(portalNode)

    }

}
