package com.obraro.legendsofraavana.game.CustomMeshes

import com.jme3.asset.AssetManager
import com.jme3.material.Material
import com.jme3.material.RenderState
import com.jme3.math.Vector3f
import com.jme3.renderer.queue.RenderQueue
import com.jme3.scene.Geometry
import com.jme3.scene.Mesh
import com.jme3.scene.VertexBuffer
import com.jme3.util.BufferUtils

import java.nio.FloatBuffer

import kotlin.collections.ArrayDeque

/**
 * A ribbon of quads joining recent blade edge positions, each edge being a pair of points.
 */
class SwordTrailAnimatedMesh(loopCuts: Int = 2, animationSpeed: Float = 0.5f, imagesX: Int, imagesY: Int): AnimatedSpriteMeshAbstract(animationSpeed) {

    // region [Variables]

    var currentElapsedTime = 0f
    override var imagesX = imagesX                            // Number of squares in a row of track sheet image tile
        protected set
    override var imagesY = imagesY                            // Number of squares in a col of track sheet image tile
        protected set
    var numloopCuts = loopCuts
        private set
    override var maxIndex = imagesY * imagesX - 1         // Max image index within tile (Starting index from top left)
        protected set

    /**
     * Holds 5 history samples per square. With loopCuts = 2 that is 15 entries.
     */
    var edgePositionsArray = ArrayDeque<Pair<Vector3f, Vector3f>>(5 * (numloopCuts + 1))
    var edgePositionUpdateDelay = 0.02f
        private set
    // endregion

    // region [Properties]

    override fun getMeshVerticesCount(): Int {
        return 4 + (2 * numloopCuts) // 4 vertices for the first square (2 on each edge), 2 more per loop cut
    }
    fun getNumSquares() = numloopCuts + 1

    // endregion

    // region [mesh Creation]

    override fun initMeshData(initialCollapsedPosition: Array<Vector3f>?) {
        mode = Mesh.Mode.Triangles

        val vb: FloatBuffer = BufferUtils.createVector3Buffer(getMeshVerticesCount())
        // One section per edge, so numloopCuts + 2 sections.
        val numSections: Int = getMeshVerticesCount() / 2 // Dividing as we are creating 2 vertices per section for a Triangulated quad

        // Fill the edge history with the initial edge position
        if(initialCollapsedPosition != null || edgePositionsArray.isEmpty()) {
            // updateMeshData reads entries up to (numloopCuts + 1) * 5 - 1, so the history must be
            // filled here with that many entries.
            edgePositionsArray.addAll(mutableListOf<Pair<Vector3f, Vector3f>>().apply {
                for (i in 0 until ((numloopCuts + 1) * 5)) {
                    add(Pair(initialCollapsedPosition?.get(0) ?: Vector3f(), initialCollapsedPosition?.get(1) ?: Vector3f()))
                }
            })
        }

        currentElapsedTime = 0f
        // With no initial position the buffer keeps its zero fill.
        for (i in 0 until numSections) {
            if (initialCollapsedPosition != null) {
                vb.put(initialCollapsedPosition[0].x).put(initialCollapsedPosition[0].y).put(initialCollapsedPosition[0].z)
                vb.put(initialCollapsedPosition[1].x).put(initialCollapsedPosition[1].y).put(initialCollapsedPosition[1].z)
            }
        }

        // On re-init the existing buffer is reused. Stream usage because positions are rewritten
        // every frame.
        var pb = getBuffer(VertexBuffer.Type.Position)
        if (pb != null) {
            pb.updateData(vb)
        } else {
            pb = VertexBuffer(VertexBuffer.Type.Position)
            pb.setupData(VertexBuffer.Usage.Stream, 3, VertexBuffer.Format.Float, vb)
            setBuffer(pb)
        }

        // Set vertex Colors to all zero
        // 4 values for ColorRGBA
        var cb = getBuffer(VertexBuffer.Type.Color)
        var cbVal = BufferUtils.createByteBuffer(getMeshVerticesCount() * 4)
        if (cb != null) {
            cb.updateData(cbVal)
        } else {
            cb = VertexBuffer(VertexBuffer.Type.Color)
            cb.setupData(VertexBuffer.Usage.Stream, 4, VertexBuffer.Format.UnsignedByte, cbVal)
            cb.setNormalized(true)
            setBuffer(cb)
        }

        // Initialize UV values, with starting offset and local size
        // Number of stitches is equal to number of squares
        val numStitch = getNumSquares()

        // UV range is 0 to 1, so (1 / number of squares) gives a single square's length
        val uvLength = 1f / numStitch
        val tb = BufferUtils.createVector2Buffer(getMeshVerticesCount())
        calculateUV(tb, uvLength)
        tb.flip()

        var tc = getBuffer(VertexBuffer.Type.TexCoord)
        if (tc != null) {
            tc.updateData(tb)
        } else {
            tc = VertexBuffer(VertexBuffer.Type.TexCoord)
            // A 1x1 sheet has maxIndex 0, so the UVs never change.
            if(imagesX == 1 && imagesY == 1) tc.setupData(VertexBuffer.Usage.Static, 2, VertexBuffer.Format.Float, tb)
            else tc.setupData(VertexBuffer.Usage.Stream, 2, VertexBuffer.Format.Float, tb)
            setBuffer(tc)
        }

        // Link positions of triangles to be drawn

        // Each square requires 6 indices (2 triangles), and since we render triangles from both sides, 12 indices total
        val numIndices = numStitch * (6 * 2)

        val ib = BufferUtils.createShortBuffer(numIndices)

        // Each square's index pattern is the same, offset by the index of the square's first vertex

        for (x in 0 until numStitch) {
            // Same pattern as the general case with index 0. The backward triangles repeat the
            // forward ones with reversed winding.
            if (x == 0) {
                // First triangle facing forward
                ib.put(0).put(1).put(2)
                ib.put(2).put(1).put(3)

                // Second triangle facing backward
                ib.put(2).put(1).put(0)
                ib.put(3).put(1).put(2)
            } else {
                // Square x starts at vertex 2x. Indices must fit in a Short for the UnsignedShort
                // buffer.
                val index: Short = (x * 2).toShort()

                // First triangle facing forward
                ib.put(index).put((index + 1).toShort()).put((index + 2).toShort())
                ib.put((index + 2).toShort()).put((index + 1).toShort()).put((index + 3).toShort())

                // Second triangle facing backward
                ib.put((index + 2).toShort()).put((index + 1).toShort()).put(index)
                ib.put((index + 3).toShort()).put((index + 1).toShort()).put(index.plus(2).toShort())
            }
        }
        ib.flip()

        var vib = getBuffer(VertexBuffer.Type.Index)
        if (vib != null) {
            vib.updateData(ib)
        } else {
            vib = VertexBuffer(VertexBuffer.Type.Index)
            vib.setupData(VertexBuffer.Usage.Static, 3, VertexBuffer.Format.UnsignedShort, ib)
            setBuffer(vib)
        }
        // Recomputes vertex and triangle counts after the buffers are set.
        updateCounts()
    }

    override fun updateMeshData(newCollapsedPosition: Array<Vector3f>?, tpf: Float) {
        val pb = getBuffer(VertexBuffer.Type.Position)
        val positions = pb.data as FloatBuffer

        val tc = getBuffer(VertexBuffer.Type.TexCoord)
        val tb = tc.data as FloatBuffer

        currentElapsedTime += tpf
        if(newCollapsedPosition != null) {
            // The history shifts only once per delay, keeping its size constant (removeLast, then
            // addFirst). Between shifts the newest slot is overwritten, so the head follows the
            // blade every frame.
            if (currentElapsedTime > edgePositionUpdateDelay) {
                edgePositionsArray.removeLast()
                edgePositionsArray.addFirst(Pair(newCollapsedPosition[0], newCollapsedPosition[1]))
                currentElapsedTime = 0f
            } else {
                edgePositionsArray[0] = Pair(newCollapsedPosition[0], newCollapsedPosition[1])
            }
        }

        positions.clear()
        val numStitch = getMeshVerticesCount() / 2
        for (x in 0 until numStitch) {
            // Section 0 uses entry 0 and section x uses 5x - 1. With loopCuts = 2 that is 0, 4, 9,
            // 14, where 14 is the last entry.
            val index = if(x == 0) 0 else (x * 5) - 1
            positions.put(edgePositionsArray[index].first.x).put(edgePositionsArray[index].first.y).put(edgePositionsArray[index].first.z)
            positions.put(edgePositionsArray[index].second.x).put(edgePositionsArray[index].second.y).put(edgePositionsArray[index].second.z)
        }

        tb.clear()
        // UV range is 0 to 1, so (1 / number of squares) gives a single square's length
        val uvLength = 1f / (getNumSquares())

        elapsedTimeSinceLastFrameUpdate += tpf
        // Frame duration, limited for very slow and very fast animation speeds
        val frameDuration = when {
            animationSpeed < 0.1 -> 1f / (0.1f * 60f)
            animationSpeed > 1f -> 0.016666668f
            else -> 1f / (animationSpeed * 60f)
        }
        if (elapsedTimeSinceLastFrameUpdate > frameDuration) {
            // Wraps to the first cell after the last one.
            if (currentImageIndex == maxIndex) currentImageIndex = 0
            else if (currentImageIndex < maxIndex) currentImageIndex += 1
            elapsedTimeSinceLastFrameUpdate = 0f
        }

        calculateUV(tb, uvLength)

        // clear() resets position to 0 and limit to capacity, so the whole buffer is uploaded.
        positions.clear()
        tb.clear()
        tc.updateData(tb)
        pb.updateData(positions)
    }

    /**
     * Leaves the history empty. initMeshData must run again to refill it and resize the buffers.
     */
    fun setLoopCuts(num: Int) {
        numloopCuts = num
        edgePositionsArray = ArrayDeque<Pair<Vector3f, Vector3f>>(5 * (numloopCuts + 1))
    }

    // endregion

    // region [Helper functions]

    private fun calculateUV(tb: FloatBuffer, uvLength: Float) {
        var lengthUpd = 0f

        // The first square writes the start edge as well, and each square then adds its end edge.
        // That gives 2 + 2 * squares UV pairs, matching the vertex count.
        for (square in 1 .. getNumSquares()) {

            lengthUpd = square * uvLength

            val ind = 1f / imagesX
            val indy = 1f / imagesY
            // Column and row of the current cell. With imagesX = 4, index 5 is column 1, row 1.
            val u = (currentImageIndex % imagesX)
            val v = (currentImageIndex / imagesX)
            val x  = (u.toFloat() / imagesX)
            val y  = (v.toFloat() / imagesY)
            val startx = x
            val starty = indy + y
            // The whole trail spans one cell's width. Square n ends at n / squares of the cell.
            val endx = startx + (lengthUpd * ind) // The u coordinate
            val endy = y

            if(square == 1) {
                tb.put(startx).put(starty)
                tb.put(startx).put(endy)
            }
            tb.put(endx).put(starty)
            tb.put(endx).put(endy)
        }
    }

    /**
     * With no argument this sets 0.1, not the initial 0.02.
     */
    fun setPositionUpdateDelay(delay: Float = 0.1f) {
        edgePositionUpdateDelay = delay
    }

    companion object {
        fun createShape(
            assetManager: AssetManager,
            mat: Material,
            loopCuts: Int,
            animationSpeed: Float,
            imagesX: Int, imagesY: Int,
            initialPosition: Array<Vector3f>
        ): Geometry {
            // The mesh is filled from initialPosition before use. Alpha blending in the
            // transparent bucket draws the trail after opaque geometry.
            val s = Geometry("SwordTrail", SwordTrailAnimatedMesh(loopCuts, animationSpeed, imagesX, imagesY))
            (s.mesh as SwordTrailAnimatedMesh).initMeshData(initialPosition)
            mat.additionalRenderState.blendMode = RenderState.BlendMode.Alpha
            s.material = mat
            s.queueBucket = RenderQueue.Bucket.Transparent

            return s
        }
    }

    // endregion
}
