package com.obraro.legendsofraavana.game

import com.jme3.app.SimpleApplication
import com.jme3.asset.ModelKey
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.CompoundCollisionShape
import com.jme3.bullet.control.RigidBodyControl
import com.jme3.math.Transform
import com.jme3.math.Vector3f
import com.jme3.renderer.queue.RenderQueue
import com.jme3.scene.Geometry
import com.jme3.scene.Mesh
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.VertexBuffer
import com.jme3.scene.instancing.InstancedNode
import com.jme3.scene.shape.Box
import com.jme3.util.SkyFactory
import com.jme3.util.TangentBinormalGenerator
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import java.nio.FloatBuffer
import kotlin.random.Random

class LegendsOfRaavana : SimpleApplication() {

    private var sky: Geometry? = null
    private val vegetationPhysicsGeometries = mutableListOf<RigidBodyControl>()
    private val vegetationPhysicsGeomRootNode = Node()
    private val instanceNode = InstancedNode()

    fun updateSky(textureName: String) {
        rootNode.detachChild(sky)
        sky = SkyFactory.createSky(assetManager, textureName, SkyFactory.EnvMapType.EquirectMap) as Geometry
        rootNode.attachChild(sky)
    }

    fun getRandomVertexPosition(vertIndexArr: Array<Int>,
                                mesh: Mesh,
                                worldTransform: Transform) : Array<Vector3f>? {

        val posBuffer = mesh.getBuffer(VertexBuffer.Type.Position) ?: return null

        var positionArray: Array<Vector3f>? = null

        val buffer = posBuffer.dataReadOnly as FloatBuffer
        // Returns null when the mesh has no position buffer or when more indices are asked for
        // than the mesh has vertices.
        if (vertIndexArr.size <= posBuffer.numElements) {
            positionArray = Array(vertIndexArr.size) { _ -> Vector3f(0f, 0f, 0f) }

            // Positions are packed as three floats per vertex, so vertex 5 is read from floats 15,
            // 16 and 17.
            vertIndexArr.forEachIndexed { index, vertexIndex ->

                val x: Float = buffer.get(vertexIndex * 3)
                val y: Float = buffer.get(vertexIndex * 3 + 1)
                val z: Float = buffer.get(vertexIndex * 3 + 2)
                val vertex = Vector3f(x, y, z)

                // Applies scale, rotation and translation, writing the world-space point straight
                // into the result slot.
                worldTransform.transformVector(vertex, positionArray[index])
            }
        }

        return positionArray
    }

    fun createVegetation(initialGroupIndex: Int = 1, stateAbstract: LevelAppStateAbstract) {

        // At 25 trees, each group takes all of its markers in order. Otherwise it takes distinct
        // random markers from 1..25, 26..50 or 51..75, so MAX_TREE_IN_LEVEL must not exceed 25 or
        // the distinct draw never collects enough.
        if(LevelAppStateAbstract.utility.MAX_TREE_IN_LEVEL == 25) {
            stateAbstract.strippedVegetationMarkerMapIndices[1] = (1..25).toList().toTypedArray()
            stateAbstract.strippedVegetationMarkerMapIndices[2] = (26..50).toList().toTypedArray()
            stateAbstract.strippedVegetationMarkerMapIndices[3] = (51..75).toList().toTypedArray()
        } else {
            stateAbstract.strippedVegetationMarkerMapIndices[1] = generateSequence {
                Random.nextInt(1, 26) }.distinct().take(LevelAppStateAbstract.utility.MAX_TREE_IN_LEVEL).toMutableList().toTypedArray()
            stateAbstract.strippedVegetationMarkerMapIndices[2] = generateSequence {
                Random.nextInt(26, 51) }.distinct().take(LevelAppStateAbstract.utility.MAX_TREE_IN_LEVEL).toMutableList().toTypedArray()
            stateAbstract.strippedVegetationMarkerMapIndices[3] = generateSequence {
                Random.nextInt(51, 76) }.distinct().take(LevelAppStateAbstract.utility.MAX_TREE_IN_LEVEL).toMutableList().toTypedArray()
        }

        (stateAbstract.vegetationMarkers[initialGroupIndex] as Map<Int, Vector3f>?)?.let { positions ->
            (stateAbstract.strippedVegetationMarkerMapIndices[initialGroupIndex] as Array<Int>?)?.let { markerMapIndices->

                if (vegetationPhysicsGeometries.isEmpty()) {
                    // Trees and their physics boxes are built only on the first call. Later calls
                    // reuse them, re-enabling physics and moving them to the new markers.
                    repeat(LevelAppStateAbstract.utility.MAX_TREE_IN_LEVEL) { index ->
                        //check cache add spatial
                        val model: Node =
                            (assetManager.getFromCache(ModelKey("Models/Vegetation/TreeGray.j3o")) as Spatial?)
                                ?.clone() as Node?
                                ?: assetManager.loadModel("Models/Vegetation/TreeGray.j3o") as Node
                        //setup
                        model.localTranslation = positions[markerMapIndices[index]]
                        ((model.getChild(0) as Node).getChild(0) as Geometry).let {
                            it.material = treesBark2Material
                            TangentBinormalGenerator.generate(it.mesh)
                        }
                        ((model.getChild(0) as Node).getChild(1) as Geometry).let {
                            it.material = treesLeaf2Material
                            // The leaves go in the transparent bucket, so they are drawn after
                            // opaque geometry and sorted by depth.
                            it.queueBucket = RenderQueue.Bucket.Transparent
                        }
                        LODgeneratorHelper(model, factor = 0.00055f)
                        //placing physics geometry
                        val physicsControl =
                            RigidBodyControl(CompoundCollisionShape().apply {
                                // Box sizes are half extents, matching the Box mesh below, so the
                                // tree box is 22 units tall.
                                addChildShape(BoxCollisionShape(4.0f, 11.0f, 4.15f), Vector3f(0f, 0f, 0f))
                            }, 1000f).apply {
                                // As a kinematic body, the collider follows its spatial and
                                // ignores the mass and the simulation.
                                isKinematic = true
                            }
                        val physicsBox: Geometry =
                            Geometry("tree2PhysicsBox$index", Box(4.0f, 11.0f, 4.15f)).apply {
                                material = treesPhysicsMaterial
                                // The box is never rendered; it exists only to carry the collider.
                                cullHint = Spatial.CullHint.Always
                                addControl(physicsControl)
                                // Raising the box by its half height of 11 puts its bottom at the
                                // tree's base.
                                localTranslation = model.localTranslation.add(0f, 11f, 0f)
                            }
                        vegetationPhysicsGeometries.add(physicsControl)
                        bulletAppState.physicsSpace.add(physicsControl)
                        // add to parent
                        instanceNode.attachChildAt(model, index)
                        vegetationPhysicsGeomRootNode.attachChild(physicsBox)
                    }

                    // Batches the attached trees into instanced draws.
                    instanceNode.instance()
                } else {
                    // Enable(bind) physics
                    vegetationPhysicsGeometries.forEach { it.isEnabled = true }
                    // Repositioning
                    repositionVegetation(initialGroupIndex, stateAbstract)
                }
            }
        }
    }

    fun repositionVegetation(initialGroupIndex: Int = 1, stateAbstract: LevelAppStateAbstract) {

        repeat(stateAbstract.currentGroupOfTree.size) { index ->
            stateAbstract.currentGroupOfTree[index] = initialGroupIndex
        }
        // All trees start counted in the first group, and the other two groups start empty.
        stateAbstract.totalTreeInGroupCounter[0] = LevelAppStateAbstract.utility.MAX_TREE_IN_LEVEL
        stateAbstract.totalTreeInGroupCounter[1] = 0
        stateAbstract.totalTreeInGroupCounter[2] = 0

        stateAbstract.currentVegetationGroup = 1
        stateAbstract.currentTreeToMoveIndex = 1
        stateAbstract.treeMoveTimer = 0f

        vegetationPhysicsGeometries.forEachIndexed { index, physTree ->
            // Enabled physics
            if(!physTree.isEnabled) {
                physTree.isEnabled = true
            }
            // Reposition instance tree
            (stateAbstract.vegetationMarkers[initialGroupIndex] as Map<Int, Vector3f>?)?.let { positions ->
                (stateAbstract.strippedVegetationMarkerMapIndices[initialGroupIndex] as Array<Int>?)?.let { markerMapIndices->
                    positions[markerMapIndices[index]]?.let {
                        if(instanceNode.children.isNotEmpty()) {
                            try {
                                instanceNode.getChild(index).localTranslation = it
                                // Uses the same 11-unit lift as at creation, so the box stays
                                // seated on its tree.
                                physTree.spatial.localTranslation = it.add(0f, 11f, 0f)
                            } catch (_: Exception) {}
                        }
                    }
                }
            }
        }
    }
}
