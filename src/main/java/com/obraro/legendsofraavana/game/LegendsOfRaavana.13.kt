package com.obraro.legendsofraavana.game

import com.jme3.app.SimpleApplication
import com.jme3.collision.CollisionResults
import com.jme3.math.Quaternion
import com.jme3.math.Ray
import com.jme3.math.Transform
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.PlayerHorseControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.game.AppControls.CameraControl
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import java.util.Date
import java.util.concurrent.Callable
import kotlin.math.atan

class LegendsOfRaavana(
    private val gameplayViewModel: GameplayViewModel,
    private val cameraNode: Node
) : SimpleApplication() {
    /**
     * This stays null until assigned; every use is null-safe, so camera rotation works without a
     * mount.
     */
    private var playerMountControl: PlayerHorseControl? = null
    private var pickingCollisionInProgress = false
    private var lastPickingCollisionTime: Long = 0

    private fun myCameraRotateWhenPlayerMounted(dx: Float, dy: Float) {

        // Update player camera directions and calculations
        val playerNPCData = playerCharacterControl.npcData
        val camera = camera
        val cameraController = CameraControl.getInstance(camera, cameraNode, gameplayViewModel)

        // Left-right spine bone rotation, limited to +-45 degrees
        val verticalSpeed = -2.8f * dx / 360f
        val verticalAngles = playerNPCData.spineBoneAngleInRadian

        // Multiplying by 57.295776 (degrees per radian) converts the stored radian angle to
        // degrees so it can be checked against the 45 degree limit.
        val currentLeftRightRotation = cameraController.spineBoneLeftRightRotationWhenMounted * 57.295776f

        var isLeftRightAllowed = false
        // Inside ±45 degrees any turn is allowed. Past a limit, only a turn back toward the centre
        // is allowed. A turn that starts just inside the limit can still end slightly past it.
        if (-45f <= currentLeftRightRotation && currentLeftRightRotation <= 45f) {
            isLeftRightAllowed = true
        } else if (currentLeftRightRotation >= 45f && verticalSpeed < 0f) {
            isLeftRightAllowed = true
        } else if (currentLeftRightRotation <= -45f && verticalSpeed > 0f) {
            isLeftRightAllowed = true
        }

        if (isLeftRightAllowed) {
            // The spine bone and the camera controller's angle are both advanced by the same step,
            // so the two stay equal.
            playerNPCData.rotateSpineBoneToAngle(verticalAngles[1] + verticalSpeed)
            cameraController.spineBoneLeftRightRotationWhenMounted += verticalSpeed
        }

        run {
            // Vertical mouse movement becomes a pitch step in radians; for example, dy = 36 gives
            // -0.25.
            val vSpeed = -2.5f * dy / 360f
            val axes = arrayOf(Vector3f(0f, 0f, 0f), Vector3f(0f, 0f, 0f), Vector3f(0f, 0f, 0f))
            cameraNode.localRotation.toAxes(axes)

            var axis2: Vector3f? = null
            try {
                axis2 = axes[2]
            } catch (_: IndexOutOfBoundsException) {
            }

            if (axis2 != null) {
                atan(axis2.y.toDouble() / Vector2f(axis2.x, axis2.z).length())
            }

            val currentRotation = cameraController.spineBoneUpDownRotationWhenMounted * 57.295776f

            var isAllowed = false
            //modify the range of rotation of US in spineBone
            if (-20f <= currentRotation && currentRotation <= 20f) {
                isAllowed = true
            } else if (currentRotation >= 20f && vSpeed < 0f) {
                isAllowed = true
            } else if (currentRotation <= -20f && vSpeed > 0f) {
                isAllowed = true
            }

            if (isAllowed) {

                cameraController.spineBoneUpDownRotationWhenMounted += vSpeed
            }

            // Rotate the camera node together with the spine bone while the mount has a view direction
            playerMountControl?.let {
                it.mountNPCAbstract?.mountWalkControl?.let { bChar ->
                    bChar.viewDirection?.let { viewDir ->
                        Quaternion().lookAt(viewDir, Vector3f.UNIT_Y)
                        // The camera node is rotated only when the player mount has a walk control
                        // with a non-null view direction.
                        cameraController.rotateCameraNodeCombinedWithSpineBone(verticalSpeed, vSpeed)
                    }
                }
            }
        }

        with(gameplayViewModel) {
            // The horizontal view direction is stored as (x, z), dropping camera height.
            playerViewDirectionXY.x = camera.direction.x
            playerViewDirectionXY.y = camera.direction.z
            // postValue is used so the location update can be posted from the render thread;
            // observers receive it later on the main thread.
            playerLocationLiveDataXY.postValue(
                Vector2f(
                    playerCharacterControl.npcData.holderNode.getChild(0).worldTranslation.x,
                    playerCharacterControl.npcData.holderNode.getChild(0).worldTranslation.z
                )
            )
        }
    }

    /**
     * Generate a ray through the center of the screen, starting at the
     * camera's near plane or at a given origin location
     */
    fun cursorPickingRay(useOriginLocation: Vector3f? = null): Ray {

        // center of the screen
        val click2d = Vector2f(
            settings.width / 2.0f,
            settings.height / 2.0f
        )

        // origin on the near plane unless one is given
        val origin: Vector3f = useOriginLocation ?: camera.getWorldCoordinates(click2d, 0.0f).clone()

        // the direction from the origin to the far plane through the screen center
        val direction = camera.getWorldCoordinates(click2d, 1.0f).clone()
        // The direction runs from the origin to the far-plane point and is normalized. With a
        // custom origin the ray still passes through the screen-centre far point.
        direction.subtractLocal(origin).normalizeLocal()

        return Ray(origin, direction)
    }

    fun detectWeaponNPCCollision(npcGeometry: Geometry, weaponGeometry: Geometry): Boolean {

        // This compares bounding volumes only, so the result can be true without the meshes
        // touching.
        return npcGeometry.worldBound.intersects(weaponGeometry.worldBound)
    }

    fun detectHitObjectNPCCollision(npcHitObjectList: List<Node>): Pair<Pair<Boolean, Float>, Vector3f?> {

        val results = CollisionResults()
        val ray = if (flyByCamera.isEnabled) {
            Ray(camera.location, camera.direction)
        } else {/* Cursor location in 3D space */
            cursorPickingRay()
        }

        //to Avoid rapid consecutive collision
        if (Date().time - lastPickingCollisionTime >= 750f / 1000f) {
            pickingCollisionInProgress = false
        }
        if (!pickingCollisionInProgress) {
            pickingCollisionInProgress = true
            lastPickingCollisionTime = Date().time

            npcHitObjectList.forEach { npcSceneNode ->
                // Collect intersections between Ray and Shootables in results list.
                npcSceneNode.worldBound.collideWith(ray, results)

                // Use the results. If a hit occurred.
                if (results.size() > 0) {
                    // This returns at the first node whose bound is hit, not the nearest node
                    // overall. Results are not cleared between nodes, so closestCollision covers
                    // every node checked so far. On a hit, pickingCollisionInProgress stays true,
                    // and later calls skip picking until the time check above resets it.
                    return Pair(Pair(true, results.closestCollision.distance), results.closestCollision.contactPoint)
                }
            }
            // Only reached when nothing was hit, so the next call may pick again at once.
            pickingCollisionInProgress = false
        }
        return Pair(Pair(false, Float.MAX_VALUE), null)
    }

    fun detectCollisionByCallable(
            meshDetection: Boolean = false,
            targetNode: Node? = null,
            checkOnlyNPCBody: Boolean = false,
            optionalHitObjectToCheck: List<Geometry>? = null,
            optionalRay: Ray? = null
    ): Callable<Pair<Pair<Boolean, Float>, Vector3f?>> {
        return Callable {
            detectCollision(meshDetection, targetNode, checkOnlyNPCBody, optionalHitObjectToCheck, optionalRayToUse = optionalRay)
        }
    }

    fun detectCollisionForNPCByCallable(
            npcAbstract: NPCAbstract,
            dir: Vector3f,
            targetSceneNode: Node,
    ): Callable<Pair<Pair<Boolean, Float>, Vector3f?>> {
        return Callable {
            detectNPCAttackCollisionWithScene(npcAbstract, dir, targetSceneNode)
        }
    }

    fun detectCollisionForNPCHitGeomByCallable(
            npcAbstract: NPCAbstract,
            dir: Vector3f,
            listOfHitGeom: List<Geometry>,
    ): Callable<Pair<Pair<Boolean, Float>, Vector3f?>> {
        return Callable {
            detectNPCAttackCollisionWithHitGeometries(npcAbstract, dir, listOfHitGeom)
        }
    }

    fun detectCollisionForMountNPCByCallable(
        mountNpcAbstract: MountNPCAbstract,
            dir: Vector3f,
            targetSceneNode: Node,
    ): Callable<Pair<Pair<Boolean, Float>, Vector3f?>> {
        return Callable {
            detectMountNPCAttackCollisionWithScene(mountNpcAbstract, dir, targetSceneNode)
        }
    }

    fun detectCollisionForAgniGunByCallable(
        agniGunCanonBarrelNode: Node,
            dir: Vector3f,
            targetSceneNode: Node,
    ): Callable<Pair<Pair<Boolean, Float>, Vector3f?>> {
        return Callable {
            detectAgniGunAttackCollisionWithScene(agniGunCanonBarrelNode, dir, targetSceneNode)
        }
    }

    fun detectMountNPCAttackCollisionWithScene(mountNpcAbstract: MountNPCAbstract, dir: Vector3f, targetSceneNode: Node, launchPosBias: Vector3f? = null): Pair<Pair<Boolean, Float>, Vector3f?> {
        val results = CollisionResults()

        val launchPos = if(launchPosBias == null) {
            mountNpcAbstract.mountHolderNode.worldTranslation
        } else mountNpcAbstract.mountHolderNode.worldTranslation.add(launchPosBias)

        targetSceneNode.collideWith(Ray(launchPos, dir.normalize()), results)
        if (results.size() > 0) {
            return Pair(Pair(true, results.closestCollision.distance), results.closestCollision.contactPoint)
        }
        return Pair(Pair(false, Float.MAX_VALUE), null)
    }

    fun detectAgniGunAttackCollisionWithScene(gunCanonBarrel: Node, dir: Vector3f, targetSceneNode: Node): Pair<Pair<Boolean, Float>, Vector3f?> {
        val results = CollisionResults()

        // The launch point is pushed 4.55 times dir ahead of the barrel, before dir is normalized.
        // A longer dir therefore moves the ray origin further out.
        val launchPos = gunCanonBarrel.worldTranslation.add(dir.mult(4.55f))

        targetSceneNode.collideWith(Ray(launchPos, dir.normalize()), results)
        if (results.size() > 0) {
            return Pair(Pair(true, results.closestCollision.distance), results.closestCollision.contactPoint)
        }
        return Pair(Pair(false, Float.MAX_VALUE), null)
    }

    fun detectNPCAttackCollisionWithScene(npcAbstract: NPCAbstract, dir: Vector3f, targetSceneNode: Node): Pair<Pair<Boolean, Float>, Vector3f?> {
        val results = CollisionResults()
        // A mounted NPC fires from its first child's world position. If that lookup throws, or the
        // NPC is not mounted, the holder's local translation is used. The origin is always raised
        // 2.5 units.
        val launchPos = if(npcAbstract.npcGameState.isMounted) {
            try { npcAbstract.holderNode.getChild(0).worldTranslation.add(0f, 2.5f, 0f) }
            catch (e: Exception) { npcAbstract.holderNode.localTranslation.add(0f, 2.5f, 0f) }
        } else npcAbstract.holderNode.localTranslation.add(0f, 2.5f, 0f)

        targetSceneNode.collideWith(Ray(launchPos, dir.normalize()), results)
        if (results.size() > 0) {
            return Pair(Pair(true, results.closestCollision.distance), results.closestCollision.contactPoint)
        }
        return Pair(Pair(false, Float.MAX_VALUE), null)
    }

    fun detectNPCAttackCollisionWithHitGeometries(npcAbstract: NPCAbstract, dir: Vector3f, listOfHitGeom: List<Geometry>): Pair<Pair<Boolean, Float>, Vector3f?> {
        val results = CollisionResults()
        val launchPos = if(npcAbstract.npcGameState.isMounted) {
            try { npcAbstract.holderNode.getChild(0).worldTranslation.add(0f, 2.5f, 0f) }
            catch (e: Exception) { npcAbstract.holderNode.localTranslation.add(0f, 2.5f, 0f) }
        } else npcAbstract.holderNode.localTranslation.add(0f, 2.5f, 0f)

        var pair: Pair<Pair<Boolean, Float>, Vector3f?>? = null
        val targetGeom = Ray(launchPos, dir.normalize())
        for(geometry in listOfHitGeom) {

            geometry.collideWith(targetGeom, results)
            // Results are cleared after each geometry, so closestCollision belongs to one geometry
            // only. The kept pair is the nearest hit across the whole list.
            if(results.size() > 0 && (pair == null || results.closestCollision.distance < pair.first.second)) {
                //to POINT TOWARD THE NEAREST COLLISION
                pair = Pair(Pair(true, results.closestCollision.distance), results.closestCollision.contactPoint)
            }
            results.clear()
        }

        if(null != pair) {
            return pair
        }
        return Pair(Pair(false, Float.MAX_VALUE), null)
    }

    fun detectCollision(
            meshDetection: Boolean = false,
            targetNode: Node? = null,
            checkOnlyNPCBody: Boolean = false,
            optionalHitObjectToCheck: List<Geometry>? = null,
            optionalRayToUse: Ray? = null
    ): Pair<Pair<Boolean, Float>, Vector3f?> {

        val results = CollisionResults()

        // When the fly-by camera is on, the camera ray is always used and optionalRayToUse is
        // ignored.
        val rayToUse = if (flyByCamera.isEnabled) {
            Ray(camera.location.clone(), camera.direction.clone())
        } else {
            optionalRayToUse ?: cursorPickingRay()
        }


        //apply boundingbox detection or mesh
        when {
            checkOnlyNPCBody -> {

                if (null != optionalHitObjectToCheck) {
                    // Stops at the first geometry whose bound is hit, leaving that geometry's
                    // results in place. Otherwise results are cleared so a miss adds nothing.
                    Volatile@ for (geom in optionalHitObjectToCheck) {
                        geom.worldBound.collideWith(rayToUse, results)
                        if (results.size() > 0) break@Volatile
                        results.clear()
                    }
                } else {
                    ((targetNode?.getChild(0) as Node).getChild(0) as Geometry).worldBound.collideWith(rayToUse, results)
                }
            }
            // Mesh detection tests actual triangles. The else branch only tests the node's
            // bounding volume, which is coarser and reports hits in empty space inside the bound.
            meshDetection -> {
                targetNode?.collideWith(rayToUse, results) }
            else -> { targetNode?.worldBound?.collideWith(rayToUse, results) }
        }

        // Use the results. If a hit occurred.
        if (results.size() > 0) {
            return Pair(Pair(true, results.closestCollision.distance), results.closestCollision.contactPoint)
        }
        return Pair(Pair(false, Float.MAX_VALUE), null)
    }

    fun isChosenNode(targetNode: Node, cursorRay: Ray? = null): Boolean {
        val results = CollisionResults()
        // Use the camera ray when no cursor ray is given
        val ray = cursorRay ?: Ray(camera.location, camera.direction)
        // Collect intersections between Ray and Shootables in results list.
        targetNode.collideWith(ray, results)

        // Use the results. If a hit occurred.
        return results.size() > 0
    }

    fun getArrowVFXPosition(weaponLAttachmentNode: Node): Vector3f {
        // The hierarchy is fixed: attachment child 0 is the arrow, its child 1 the VFX node, that
        // node's child 0 the holder, and the holder's child 1 the arrow head.
        val arrow0Node = (weaponLAttachmentNode.getChild(0) as Node)
        val vfxNodeOfArrow0 = (arrow0Node.getChild(1) as Node)
        val arrowVFXHolderNode = (vfxNodeOfArrow0.getChild(0) as Node)
        val arrowHead = arrowVFXHolderNode.getChild(1)

        return arrowHead.worldTranslation
    }

    fun getWeaponVFXPosition(weaponNode: Node, translation: Vector3f): Vector3f {

        // Local offset to transform into world space
        val spatialWorldTranslation = translation.clone()

        val spatialWorldTransform: Transform = weaponNode.worldTransform

        // Rotation
        val rotatedTranslation = spatialWorldTransform.rotation.mult(spatialWorldTranslation)

        // Translation
        rotatedTranslation.addLocal(spatialWorldTransform.translation)

        return rotatedTranslation
    }

}
