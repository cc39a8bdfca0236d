/*
 * Drives the scene camera from a camera node attached under the controlled spatial. Each frame,
 * controlUpdate picks rotation sensitivities from the current touch handler. While
 * gameplayViewModel.cameraPanInProgress is set, it also moves cameraNode toward the near point or
 * back to the default translation, and ends the pan once cameraMovementInterval has elapsed. It
 * then copies cameraNode's world transform onto cam. Other methods rotate or reset cameraNode
 * directly and push the result at once through forceUpdateCameraTransforms. A second node,
 * staticCameraNode, stays at the default translation and is the origin of the occlusion ray test.
 */
package com.obraro.legendsofraavana.game.AppControls

import com.jme3.collision.CollisionResult
import com.jme3.collision.CollisionResults
import com.jme3.math.Matrix3f
import com.jme3.math.Quaternion
import com.jme3.math.Ray
import com.jme3.math.Vector3f
import com.jme3.renderer.Camera
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.control.AbstractControl
import com.obraro.legendsofraavana.Interfaces.LevelTouchHandlerAbstract
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.game.GameHelper
import com.obraro.legendsofraavana.game.GameHelper.valueEqual
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerChariotMountTouchHandler
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerHorseMountTouchHandler
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerNPCTouchHandler
import kotlin.math.abs

class CameraControl private constructor(private val cam: Camera, private val cameraNode: Node, private val gameplayViewModel: GameplayViewModel) :
    AbstractControl() {
    companion object {
        private var _instance: CameraControl? = null

        /**
         * Length of one pan in seconds; it is also the divisor that turns pan distances into
         * per-second speeds.
         */
        const val cameraMovementInterval = 0.5f
        const val cameraRayTimerInterval = 2.5f

        const val horseRotationXSensitivity = 2.3f
        const val horseRotationYSensitivity = 2.3f

        const val chariotRotationXSensitivity = 0.25f
        const val chariotRotationYSensitivity = 0.35f

        const val playerRotationXSensitivity = 2.8f
        const val playerRotationYSensitivity = 2.5f

        /**
         * Both speeds are distance divided by cameraMovementInterval and are computed once, when
         * the companion object loads. For example, a default z of -10 and a near z of -5 give
         * |(-5)/0.5| = 10 units per second. Later changes to cameraNodeTranslation.z do not change
         * these speeds.
         */
        val cameraMovementYdelta =
            abs((LegendsOfRaavana.cameraNodeTranslation.y - LegendsOfRaavana.cameraNodeNearPointTranslation.y) / cameraMovementInterval)
        val cameraMovementZdelta =
            abs((LegendsOfRaavana.cameraNodeTranslation.z - LegendsOfRaavana.cameraNodeNearPointTranslation.z) / cameraMovementInterval)

        /**
         * Once an instance exists, it is returned and the arguments are ignored. A different
         * camera, node or view model only takes effect after clearInstance.
         */
        fun getInstance(cam: Camera, cameraNode: Node, gameplayViewModel: GameplayViewModel): CameraControl =
            _instance?.let {
                it
            } ?: synchronized(this) {
                CameraControl(cam, cameraNode, gameplayViewModel).also { _instance = it }
            }

        /**
         * Only drops the stored reference; it does not detach the old control from its spatial,
         * which removeCameraControl does.
         */
        fun clearInstance() {
            _instance = null
        }
    }

    /**
     * Seconds accumulated by the current pan; only resetCameraPositionHelper sets it back to zero.
     */
    var cameraTimeSinceMovementStart: Float = 0f
    /**
     * Pan direction flags are set from outside. controlUpdate tests the towards flag first, so it
     * wins when both are set.
     */
    var cameraMovementTowardsPlayerNeeded = false
    var cameraMovementAwayFromPlayerNeeded = false
    private var currentRotationXSensitivity = 2.8f
    private var currentRotationYSensitivity = 2.5f
    /**
     * Absolute mount angles in radians read by the spine-bone rotation methods;
     * resetCameraOnMountOrUnMount zeroes them.
     */
    var spineBoneLeftRightRotationWhenMounted: Float = 0f
    var spineBoneUpDownRotationWhenMounted: Float = 0f
    /**
     * Kept at the default camera translation and not moved by pans or rotations here. It is the
     * ray origin and the Y reference for checkIfStaticYAndCameraYDiff.
     */
    private val staticCameraNode: Node = Node("StaticCamera")
    /**
     * Null until setCurrentTouchHandler is called, and while it is null controlUpdate does nothing
     * at all, not even syncing cam.
     */
    var currentHandler: LevelTouchHandlerAbstract? = null
        private set
    /**
     * Attaches the camera nodes when the control gets a spatial; a null spatial leaves cleanup to
     * removeCameraControl.
     */
    override fun setSpatial(spatial: Spatial?) {
        super.setSpatial(spatial)
        spatial?.let {
            initializeCameraControl()
        }
    }

    override fun controlUpdate(tpf: Float) {
        spatial?.let {
            //first track the handlers for camera sensitivity
            currentHandler?.let { handler ->

                when (handler) {
                    is PlayerNPCTouchHandler -> {
                        // The walking player, and any other handler through the else branch, uses
                        // the player sensitivities; horse and chariot mounts each use their own
                        // pair.
                        currentRotationXSensitivity = playerRotationXSensitivity
                        if (currentRotationYSensitivity != playerRotationYSensitivity) {
                            currentRotationYSensitivity = playerRotationYSensitivity
                        }
                    }

                    is PlayerHorseMountTouchHandler -> {
                        if (currentRotationXSensitivity != horseRotationXSensitivity) {
                            currentRotationXSensitivity = horseRotationXSensitivity
                        }
                        if (currentRotationYSensitivity != horseRotationYSensitivity) {
                            currentRotationYSensitivity = horseRotationYSensitivity
                        }
                    }

                    is PlayerChariotMountTouchHandler -> {
                        if (currentRotationXSensitivity != chariotRotationXSensitivity) {
                            currentRotationXSensitivity = chariotRotationXSensitivity
                        }

                        if (currentRotationYSensitivity != chariotRotationYSensitivity) {
                            currentRotationYSensitivity = chariotRotationYSensitivity
                        }
                    }

                    else -> {
                        currentRotationXSensitivity = playerRotationXSensitivity
                        currentRotationYSensitivity = playerRotationYSensitivity
                    }
                }
                //camera pan towards or away from the player
                if (gameplayViewModel.cameraPanInProgress) {
                    // Each frame moves cameraMovementZdelta * tpf along the unit vector to the
                    // target. For example, 10 units/s at tpf 0.016 gives 0.16 units. The step is
                    // not limited to the remaining distance; the snap at the end of the interval
                    // places the node on the target.
                    if (cameraMovementTowardsPlayerNeeded) {
                        cameraTimeSinceMovementStart += tpf
                        val currentMovementIncrement = cameraMovementZdelta * tpf
                        var movementVectorTowardsPlayer =
                            LegendsOfRaavana.cameraNodeNearPointTranslation.subtract(cameraNode.localTranslation)
                        // The zero-length check avoids normalizing a zero vector when the node
                        // already sits on the target.
                        movementVectorTowardsPlayer =
                            if (movementVectorTowardsPlayer.length() != 0f) movementVectorTowardsPlayer.normalize() else movementVectorTowardsPlayer
                        cameraNode.localTranslation = cameraNode.localTranslation.add(
                            movementVectorTowardsPlayer.mult(currentMovementIncrement)
                        )
                    } else if (cameraMovementAwayFromPlayerNeeded) {
                        cameraTimeSinceMovementStart += tpf
                        val currentMovementIncrement = cameraMovementZdelta * tpf
                        var movementVectorAwayFromPlayer =
                            LegendsOfRaavana.cameraNodeTranslation.subtract(cameraNode.localTranslation)
                        movementVectorAwayFromPlayer =
                            if (movementVectorAwayFromPlayer.length() != 0f) movementVectorAwayFromPlayer.normalize() else movementVectorAwayFromPlayer
                        cameraNode.localTranslation = cameraNode.localTranslation.add(
                            movementVectorAwayFromPlayer.mult(currentMovementIncrement)
                        )
                    }
                }
                // Once a pan has run for cameraMovementInterval, this snaps the node to the target
                // and clears the pan state.
                if (cameraTimeSinceMovementStart >= cameraMovementInterval) {
                    resetCameraPositionHelper()
                }
                // cam follows the node's world transform, so anything that moves the spatial also
                // moves the camera.
                cam.location = cameraNode.worldTranslation
                cam.rotation = cameraNode.worldRotation
            }
        }

    }

    /**
     * No render-time work; all camera placement happens in controlUpdate.
     */
    override fun controlRender(rm: RenderManager?, vp: ViewPort?) {
    }

    override fun clone(): Any {
        return super.clone()
    }

    override fun isEnabled(): Boolean {
        return super.isEnabled()
    }

    /**
     * The spatial must be a Node or the cast throws; staticCameraNode starts at the default camera
     * translation.
     */
    private fun initializeCameraControl() {
        (spatial as Node).attachChild(cameraNode)
        (spatial as Node).attachChild(staticCameraNode)
        staticCameraNode.localTranslation = LegendsOfRaavana.cameraNodeTranslation
    }

    /**
     * The nullable casts make this a no-op when the control is already detached.
     */
    private fun cleanCameraControl() {
        (spatial as Node?)?.detachChild(cameraNode)
        (spatial as Node?)?.detachChild(staticCameraNode)
    }

    /**
     * Cleanup runs before removeControl, because removing the control clears its spatial and the
     * nodes could no longer be found.
     */
    fun removeCameraControl() {
        cleanCameraControl()
        (spatial as Node?)?.removeControl(this)
    }

    /**
     * Takes effect on the next controlUpdate, which also starts updating the camera if no handler
     * was set before.
     */
    fun setCurrentTouchHandler(handler: LevelTouchHandlerAbstract) {
        currentHandler = handler
    }

    /**
     * Moves only the node; cam follows on the next controlUpdate or forceUpdateCameraTransforms.
     */
    fun setCameraNodeLocalTranslation(vec: Vector3f) {
        this.cameraNode.localTranslation = vec
    }

    fun setCameraNodeLocalRotation(quat: Quaternion) {
        this.cameraNode.localRotation = quat
    }

    /**
     * Post-multiplies, so quat is applied in the node's own local frame.
     */
    fun rotateCameraNodeBy(quat: Quaternion) {
        this.cameraNode.localRotation = this.cameraNode.localRotation.mult(quat)
    }

    /**
     * Orbits the node about a horizontal axis through the holder's origin (offset × Y) and pitches
     * it by the same angle. For example, an offset of (0,2,-10) gives the axis (10,0,0),
     * normalized to +X. An offset parallel to Y gives a zero cross product, so the identity matrix
     * leaves the position unchanged while the rotation is still applied.
     */
    fun rotateCameraNodeAroundHolderNode(angleXInRadian: Float) {
        val cameraNodeLocalTranslation: Vector3f = this.cameraNode.localTranslation
        val crossVector3f: Vector3f = cameraNodeLocalTranslation.cross(Vector3f.UNIT_Y)
        val matRot = Matrix3f()
        if (!crossVector3f.valueEqual(Vector3f.ZERO)) {
            matRot.fromAngleNormalAxis(angleXInRadian, crossVector3f.normalize())
        }
        this.cameraNode.localTranslation = matRot.mult(cameraNodeLocalTranslation)
        this.cameraNode.localRotation =
            this.cameraNode.localRotation.mult(Quaternion().fromAngleAxis(angleXInRadian, Vector3f.UNIT_X))
    }

    /**
     * Recomputes from the base translation (near point when the pan toggle is set) rather than
     * adding to the current pose, so the angle is absolute. Yaw uses cam.up as the axis, and the
     * node rotation is replaced, dropping any pitch.
     */
    fun rotateCameraNodeLeftRightWithSpineBone() {
        val initialCamTranslation =
            if (gameplayViewModel.cameraPanClickedToggle) LegendsOfRaavana.cameraNodeNearPointTranslation else LegendsOfRaavana.cameraNodeTranslation
        val tempRotMatrix = Matrix3f()
        tempRotMatrix.fromAngleAxis(spineBoneLeftRightRotationWhenMounted, cam.up)
        cameraNode.localTranslation = tempRotMatrix.mult(initialCamTranslation)
        cameraNode.localRotation = Quaternion().fromAngleAxis(spineBoneLeftRightRotationWhenMounted, cam.up)
        forceUpdateCameraTransforms()
    }

    /**
     * Position and rotation both apply pitch about X, then yaw about Y, from the stored absolute
     * angles to the base translation chosen by the pan toggle.
     */
    fun rotateCameraNodeCombinedWithSpineBone(
        deltaAngleX: Float = 0f,
        deltaAngleY: Float = 0f
    ) {
        val initialCamTranslation =
            if (gameplayViewModel.cameraPanClickedToggle) LegendsOfRaavana.cameraNodeNearPointTranslation else LegendsOfRaavana.cameraNodeTranslation
        val tempXQuat = Quaternion().fromAngleAxis(spineBoneUpDownRotationWhenMounted, Vector3f.UNIT_X)
        val tempYQuat = Quaternion().fromAngleAxis(spineBoneLeftRightRotationWhenMounted, Vector3f.UNIT_Y)
        cameraNode.localTranslation =
            tempXQuat.mult(tempYQuat).mult(initialCamTranslation)
        cameraNode.localRotation = Quaternion().fromAngleAxis(spineBoneUpDownRotationWhenMounted, Vector3f.UNIT_X)
        cameraNode.localRotation =
            cameraNode.localRotation.mult(Quaternion().fromAngleAxis(spineBoneLeftRightRotationWhenMounted, Vector3f.UNIT_Y))
        forceUpdateCameraTransforms()
    }

    /**
     * Pushes the node transform to cam now instead of waiting for the next controlUpdate.
     */
    fun forceUpdateCameraTransforms() {
        cam.location = cameraNode.worldTranslation
        cam.rotation = cameraNode.worldRotation
    }

    /**
     * Writes z into the shared LegendsOfRaavana.cameraNodeTranslation, which also moves where pans
     * return to and the ray limit. The node is placed before the camera sync, and the angles are
     * zeroed so later spine rotations start from the new pose.
     */
    fun resetCameraOnMountOrUnMount(mountState: Boolean = false) {
        LegendsOfRaavana.cameraNodeTranslation.z =
            if (mountState) LegendsOfRaavana.cameraNodeMountedZTranslation else LegendsOfRaavana.cameraNodeUnmountedZTranslation
        cameraNode.localTranslation =
            if (gameplayViewModel.cameraPanClickedToggle) LegendsOfRaavana.cameraNodeNearPointTranslation else LegendsOfRaavana.cameraNodeTranslation
        cameraNode.localRotation = Quaternion.IDENTITY
        forceUpdateCameraTransforms()
        spineBoneUpDownRotationWhenMounted = 0f
        spineBoneLeftRightRotationWhenMounted = 0f
    }

    /**
     * Snaps to the target of whichever pan flag is set, towards only if away is not set. With
     * neither flag set, only the timer and flags are cleared.
     */
    fun resetCameraPositionHelper() {
        cameraTimeSinceMovementStart = 0f
        if (cameraMovementAwayFromPlayerNeeded) {
            cameraNode.localTranslation = LegendsOfRaavana.cameraNodeTranslation
            cameraNode.localRotation = LegendsOfRaavana.cameraNodeInitialRotation
        } else if (cameraMovementTowardsPlayerNeeded) {
            cameraNode.localTranslation = LegendsOfRaavana.cameraNodeNearPointTranslation
            cameraNode.localRotation = LegendsOfRaavana.cameraNodeInitialRotation
        }
        cameraMovementTowardsPlayerNeeded = false
        cameraMovementAwayFromPlayerNeeded = false
        gameplayViewModel.cameraPanInProgress = false
    }

    /**
     * Casts from staticCameraNode toward a point 3 units above pLocation, limited to |default z|;
     * a z of -10 gives a limit of 10. It tests the level scene first, then the terrain with the
     * cleared results, and returns true on the first hit within the limit.
     */
    fun isCameraRayCollidingWithScene(pLocation: Vector3f, levelSceneNode: Node, terrainNode: Node): Boolean {
        val startPosition: Vector3f = staticCameraNode.worldTranslation.clone()
        val playerPosition: Vector3f = pLocation.add(0f, 3f, 0f)
        var direction: Vector3f = playerPosition.subtract(startPosition)
        direction = direction.normalize()

        val ray = Ray(startPosition, direction)

        ray.limit = abs(LegendsOfRaavana.cameraNodeTranslation.z)

        val results = CollisionResults()

        levelSceneNode.collideWith(ray, results)
        if (results.size() > 0) {
            val closest: CollisionResult = results.closestCollision
            if (closest.distance <= ray.limit) {
                return true
            }
        }

        results.clear()

        terrainNode.collideWith(ray, results)
        if (results.size() > 0) {
            val closest: CollisionResult = results.closestCollision
            if (closest.distance <= ray.limit) {
                return true
            }
        }

        return false
    }

    /**
     * For example, world Y values of 2.0 and 1.8 differ by 0.2, so this returns false.
     */
    fun checkIfStaticYAndCameraYDiff(): Boolean {
        return abs(staticCameraNode.worldTranslation.y - cameraNode.worldTranslation.y) >= 0.25f
    }
}
