package com.obraro.legendsofraavana.game

import com.jme3.app.SimpleApplication
import com.jme3.asset.TextureKey
import com.jme3.effect.ParticleEmitter
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.renderer.Camera
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.texture.Texture
import com.jme3.ui.Picture
import com.jme3.util.TangentBinormalGenerator
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.game.AppControls.CameraControl
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import kotlin.math.sin

class LegendsOfRaavana : SimpleApplication {
    private val gameplayViewModel: GameplayViewModel

    companion object {
        private var shockwaveEmitter :ParticleEmitter? = null
    }


    private val healthBarNode: Node
    private val crossHairNode: Node
    private val cameraNode: Node

    // Direct geometry children take their material and texture scale from GeometryMaterialsIndex/textureScales,
    // geometries inside child nodes from NodeMaterialsIndex/nodeTextureScales, both in traversal order.
    fun loadLevelScene(
        levelSceneAssetAddress: String,
        listOfAllMaterials: Array<String>,
        textureScales: Array<Vector2f>,
        GeometryMaterialsIndex: Array<Int>,
        nodeTextureScales: Array<Vector2f>,
        NodeMaterialsIndex: Array<Int>
    ): Node {
        val sceneModel= this.assetManager.loadModel(levelSceneAssetAddress)
        // The loaded model must be a Node; any other Spatial makes this cast throw.
        sceneModel as com.jme3.scene.Node

        var geometryIndex = 0
        var nodeGeometryIndex = 0

        // Geometry children and geometries inside child Nodes each use their own counter, so the
        // two index arrays and the two scale arrays must list entries in child order and hold at
        // least as many entries as there are geometries of each kind.
        sceneModel.children.forEach {
            if (it !is com.jme3.scene.Node) {
                val material = assetManager.loadMaterial(listOfAllMaterials[GeometryMaterialsIndex[geometryIndex]])
                val geo=(it as com.jme3.scene.Geometry)
                geo.mesh.scaleTextureCoordinates(textureScales[geometryIndex])
                // Tangents are generated after the texture coordinates are scaled, so they are
                // built from the final UVs.
                TangentBinormalGenerator.generate(geo.mesh)
                geo.material = material
                geometryIndex++
            }else{
                // Only one level of nesting is handled: every child of a child Node must be a
                // Geometry, or the cast below throws.
                it.children.forEach { child ->
                    val material = assetManager.loadMaterial(listOfAllMaterials[NodeMaterialsIndex[nodeGeometryIndex]])
                    val geo=(child as com.jme3.scene.Geometry)
                    geo.mesh.scaleTextureCoordinates(nodeTextureScales[nodeGeometryIndex])
                    TangentBinormalGenerator.generate(geo.mesh)
                    geo.material = material
                    nodeGeometryIndex++
                }
            }
        }

        return sceneModel
    }

    fun configureShockwaveParticle(
            vfxType: VFXType = VFXType.DirtShockwave,
            shockwaveEmitter: ParticleEmitter? = null
        ) {

            // Throws if the root has no Node named "EmitterRootNode".
            val spellsEmitterRootNode =
                rootNode.getChild("EmitterRootNode") as Node
            val particleData =
                VFXType.mapOfVFXTypeToParticleData[vfxType]!!




            // This parameter shadows the companion emitter; all setup here acts on the argument,
            // and a null argument skips the whole chain.
            shockwaveEmitter?.apply {
                this.setNumParticles(particleData.numParticles)
                this.material = materialForEachVFXType.get(particleData.vfxType)
                this.material.setTexture(
                    "Texture",
                    assetManager.getFromCache(TextureKey(particleData.particlesSpriteSheetAddress)) as Texture?
                        ?: assetManager.loadTexture(particleData.particlesSpriteSheetAddress)
                )
                this.imagesX = particleData.spriteSizeX
                this.imagesY = particleData.spriteSizeY
                this.startColor = particleData.startColor
                this.endColor = particleData.endColor
                this.gravity = Vector3f.ZERO
                this.lowLife = particleData.lowLifetime
                this.highLife = particleData.highLifetime
                this.startSize = particleData.startSize
                this.endSize = particleData.endSize
                this.particleInfluencer.initialVelocity = particleData.initialVelocity
                this.particleInfluencer.velocityVariation = 0.00f
                this.particlesPerSec = particleData.particlesPerSec
            }

                ?.apply {
                    this.isSelectRandomImage = false;
                    this.isInWorldSpace = true;
                    this.faceNormal =
                        if (listOf(
                                VFXType.DirtShockwave,
                                VFXType.FlatWarpShockwave
                            ).contains(particleData.vfxType)
                        ) {
                            // A clone is used so the emitter never writes into the shared UNIT_Y
                            // constant; a Y normal lays ground shockwaves flat, while null lets
                            // particles face the camera.
                            Vector3f.UNIT_Y.clone()
                        } else {
                            null
                        }
                    // Left disabled and emptied so nothing shows until the effect is triggered.
                    this.isEnabled = false
                }?.apply { this.killAllParticles() }

            shockwaveEmitter.apply { this?.isEnabled = false }
            if (particleData.isOneTimeEffect) {

//                preloadScene(this) eliminates initial lag for each one time particle
                renderManager?.preloadScene(shockwaveEmitter)

            } else {
                shockwaveEmitter.apply { this?.killAllParticles() }
            }

            // Guards against attaching the same emitter twice on repeated configuration.
            if (!spellsEmitterRootNode.hasChild(shockwaveEmitter)) {
                spellsEmitterRootNode.attachChild(shockwaveEmitter)
            }

        }


    fun cleanShockwaveEmitter() {
        val spellsEmitterRootNode =
            rootNode.getChild("EmitterRootNode") as Node?
        spellsEmitterRootNode?.apply {
            shockwaveEmitter?.let { this.detachChild(it) }
            shockwaveEmitter?.isEnabled = false
            shockwaveEmitter = null
        }
    }

    fun initGuiNodes(
        guiParentNode: Node,
        nameOuter: String = "CrossHair",
        addressOuter: String,
        nameInner: String = "CrossHairInner",
        addressInner: String,
        width: Float,
        height: Float,
    ){

        // Clearing first keeps repeated calls from stacking pictures; outer goes at index 0, inner
        // at index 1.
        guiParentNode.apply { this.detachAllChildren() }

        var crossHair = com.jme3.ui.Picture(nameOuter)

        crossHair.apply {
            crossHair.setImage(assetManager, addressOuter, true)
            width.also { crossHair.setWidth(it) }
            height.also { crossHair.setHeight(it) }
        }.let{guiParentNode.attachChildAt(it, 0)}.apply { crossHair.setPosition(((settings.width / 2f) - (width / 2)), (settings.height / 2f) - (height / 2))  }



        com.jme3.ui.Picture(nameInner).apply {

            this.setImage(
                assetManager,
                addressInner,
                true
            )
        }.apply {
            setWidth(width)
            setHeight(height)
            setPosition(
                settings.width / 2f - width / 2,
                settings.height / 2f - height / 2
            )
        }.let{guiParentNode.attachChildAt(it, 1)}

        (guiNode.hasChild(guiParentNode)).takeIf { it==false }?.let{guiNode.attachChild(guiParentNode)}

    }


    fun initImageCrossHair(name:String  = "CrossHair", address:String, width:Float, height:Float, xShift:Float, yShift:Float){

        crossHairNode.apply { detachAllChildren() }

        var crossHair = com.jme3.ui.Picture(name)

        crossHair.apply {
            setImage(assetManager, address, true)
            width.also { setWidth(it) }
            height.also { setHeight(it) }
        }.let{crossHairNode.attachChildAt(it, 0)}.let{
            crossHair.setPosition(
                (settings.width / 2f - width / 2),
                (settings.height / 2f - height / 2)
            )
        }

        if (!guiNode.hasChild(crossHairNode)) {
            guiNode.attachChild(crossHairNode)
        }
    }


    fun initDynamicCursor(nameOuter: String = "CrossHair", addressOuter:String, nameInner: String = "CrossHairInner", addressInner:String, width:Float, height:Float) {
        crossHairNode.apply { this.detachAllChildren() }
        var outerCursorNode = com.jme3.ui.Picture(nameOuter)
        outerCursorNode.apply {
            outerCursorNode.setImage(assetManager, addressOuter, true)
            width.also { outerCursorNode.setWidth(it) }
            height.also { outerCursorNode.setHeight(it) }
        }.let{crossHairNode.attachChildAt(it, 0)}.apply { outerCursorNode.setPosition(((settings.width / 2f) - (width / 2)), (settings.height / 2f) - (height / 2))  }

        var innerCursorNode = com.jme3.ui.Picture(nameInner).apply {

            this.setImage(
                assetManager,
                addressInner,
                true
            )
        }.apply {
            setWidth(width)
            setHeight(height)
            setPosition(
                settings.width / 2f - width / 2,
                settings.height / 2f - height / 2
            )
        }


        crossHairNode.attachChildAt(innerCursorNode,1)




        (guiNode.hasChild(crossHairNode)).takeIf { it==false }?.let{guiNode.attachChild(crossHairNode)}

    }

    private var elaspedCrossHairScaleTime=0f
    fun innerCrossHairScaling(innerCursorNode:Picture, tpf:Float, elapsedTime:Float){

                // Below π/4, sin(8t) runs one full period, so the size swings between 0.7 and 1.3
                // times width/10 and is back at 1.0 when the period ends, e.g. 1280 wide gives
                // 89.6 to 166.4.
                if(elapsedTime < (Math.PI / 4.0f).toFloat()){
                    // Use sin wave. Outer circle behind will looks like flashes.
                    val newWidth = settings.width/10f * (1f - 0.3f * sin(8*elapsedTime).toFloat() ).toFloat()
                    innerCursorNode.setWidth(newWidth)
                    innerCursorNode.setHeight(newWidth)
                    innerCursorNode.setPosition(settings.width/2f - newWidth/2, settings.height/2f - newWidth/2 )
                }else{
                    innerCursorNode.setWidth((settings.width/10f).toFloat())
                    innerCursorNode.setHeight((settings.width/10f).toFloat())
                    // width*9/20 equals width/2 - width/20, which centres the width/10 square.
                    innerCursorNode.setPosition((settings.width*9f/20f), (settings.height/2f - settings.width/20f))

                    elaspedCrossHairScaleTime=0f
                    // Clearing the flag ends the animation; the timer is reset for the next one.
                    gameplayViewModel.shouldCrossHairScale=false
                }

    }

    fun initHealthBars(
        nameOuter: String = "HealthBarOuter",
        addressOuter: String,
        nameInner: String = "HealthBarInner",
        addressInner: String
    ){
        val _width:Float = settings.width/10f
        val _height:Float = settings.height/10f


        healthBarNode.apply { this.detachAllChildren() }

        var healthBarOuter = com.jme3.ui.Picture(nameOuter).apply {
            setImage(assetManager, addressOuter, true)
                _width.also { setWidth(it) }
                _height.also { setHeight(it) }
            }.apply { this.setPosition((settings.width/2f - _width/2), (settings.height/2f - _height/2)) }

        // showHealthBar reads child 0 as the outer bar and child 1 as the inner one, so this order
        // must hold.
        healthBarNode.attachChildAt(healthBarOuter,0)

        var healthBarInner = com.jme3.ui.Picture(nameInner).apply {
            setImage(assetManager, addressInner, true)
                _width.also { setWidth(it) }
                _height.also { setHeight(it) }
            }.apply { this.setPosition((settings.width/2f - _width/2), (settings.height/2f - _height/2)) }

        //attachAt 1 !
        healthBarNode.attachChildAt(healthBarInner,1)

        if (!this.guiNode.hasChild(healthBarNode)) {
            this.guiNode.attachChild(healthBarNode)
        }

        // Bars stay culled until showHealthBar places them over an NPC.
        hideHealthBar()
    }

    fun hideHealthBar(){
        //cull hint always.
        healthBarNode.apply { this.cullHint = Spatial.CullHint.Always }
    }

    fun showHealthBar(normalizedHealth:Int, npcWorldPos: Vector3f,cam:Camera){
        //cull hint never.
        val screenPos = cam.getScreenCoordinates(
            npcWorldPos.add(0f, 4f , 0f)
        )

        val distance =camera.location.distance(npcWorldPos)
        val k=30f // inverse sensitivity scaling.

        val scaleFactor =
            if(distance<=k){
                1f
            }else{
                Math.max(k/(distance.toFloat()), 0.2f)
            }

        val newInnerHealthBar = healthBarNode.getChild(1) as Picture
        val newOuterHealthBar = healthBarNode.getChild(0) as Picture

        newInnerHealthBar.setPosition(screenPos.x,screenPos.y)
        // Opposite z offsets keep the inner bar drawn in front of the outer one.
        newInnerHealthBar.move(0f,0f,1f)
        newOuterHealthBar.setPosition(screenPos.x,screenPos.y)
        newOuterHealthBar.move(0f,0f,-1f)

        newOuterHealthBar.setWidth(settings.width*scaleFactor/10f)

        newOuterHealthBar.setHeight((settings.height*scaleFactor/10f).toFloat())

        // Dividing by 1000 equals width/10 times health/100, so 100 fills the outer bar, e.g. 1920
        // wide and health 50 give 96 of 192.
        newInnerHealthBar.setWidth((settings.width*normalizedHealth*scaleFactor/1_000f).toFloat())
        newInnerHealthBar.setHeight(settings.height*scaleFactor/10f)


        healthBarNode.apply{ this.cullHint = Spatial.CullHint.Never }
    }

    private fun myCameraRotateAroundPlayer(dx: Float,dy: Float){
        val experimentalPlayerCharacterNode  =  playerCharacterControl.npcData

        val newV = Vector2f(experimentalPlayerCharacterNode.walkControl.viewDirection.x,experimentalPlayerCharacterNode.walkControl.viewDirection.z)
        // Horizontal drag turns the view direction in the XZ plane, 2.8/360 rad per unit of dx.
        newV.rotateAroundOrigin(-dx*2.8f /360,true)
        experimentalPlayerCharacterNode.apply{walkControl.viewDirection = com.jme3.math.Vector3f( newV.x,walkControl.viewDirection.y,newV.y)}
        // Forces a camera transform update right after the view direction changes.
        CameraControl.getInstance(camera,cameraNode,gameplayViewModel).forceUpdateCameraTransforms()


        val rollAngle= -dy*2.5f /360

        val eulerAngles= arrayOf(Vector3f(0f,0f,0f),Vector3f(0f,0f,0f),Vector3f(0f,0f,0f))
        cameraNode.localRotation.toAxes(eulerAngles)

        // Null check for third element if it exists (indices are 0, 1, ..., size-1)
        val third = try {
            eulerAngles[2] // Safely access third element
        } catch (e: IndexOutOfBoundsException) { null}

        //in degrees :)
        val currentRollAngle= if(third==null){0f}else{Math.atan(third.y/Vector2f(third.x,third.z).length().toDouble()).toFloat()* -(180f / Math.PI.toFloat()) }

        // Pitch is kept within ±30°; beyond it only rotation back toward the range is allowed,
        // e.g. at 35° only a negative rollAngle applies.
        if((-30f <= currentRollAngle && currentRollAngle <= 30f)||(currentRollAngle>=30f && rollAngle<0f)||(currentRollAngle <= -30f && rollAngle > 0f)){
            CameraControl.getInstance(camera,cameraNode,gameplayViewModel).rotateCameraNodeAroundHolderNode(rollAngle)
        }

                //Update ViewModels too.
        gameplayViewModel.playerViewDirectionXY.x=playerCharacterControl.npcData.walkControl.viewDirection.x
        // The view model holds the ground-plane direction, so world z is stored as y.
        gameplayViewModel.playerViewDirectionXY.y=playerCharacterControl.npcData.walkControl.viewDirection.z


        gameplayViewModel.playerLocationLiveDataXY.postValue(com.jme3.math.Vector2f(
            playerCharacterControl.npcData.holderNode.getChild(0).worldTranslation.x,
            playerCharacterControl.npcData.holderNode.getChild(0).worldTranslation.z)
        )
    }


}
