/*
 * Base mesh for sprite-sheet animation. Subclasses fill and refresh vertex data through
 * initMeshData and updateMeshData, while this class holds the grid size, the current frame index
 * and the frame timer.
 */
package com.obraro.legendsofraavana.game.CustomMeshes

import com.jme3.math.Vector3f
import com.jme3.scene.Mesh

abstract class AnimatedSpriteMeshAbstract(val animationSpeed: Float): Mesh()  {
    var sizeScale = 1f
    protected var currentImageIndex = 0
    var elapsedTimeSinceLastFrameUpdate = 0f

    abstract fun initMeshData(initialCollapsedPosition: Array<Vector3f>? = null)
    abstract fun updateMeshData(newCollapsedPosition: Array<Vector3f>? = null, tpf: Float)

    abstract var imagesX: Int
        protected set
    abstract var imagesY: Int
        protected set
    abstract var maxIndex: Int
        protected set
    abstract fun getMeshVerticesCount(): Int

    /**
     * A 4×2 sheet gives maxIndex 7, so frames run from 0 to 7.
     */
    fun setImages(numX: Int, numY: Int) {
        imagesX = numX
        imagesY = numY
        maxIndex = numX * numY - 1
    }
}
