/*
 * Finds the nearest thing a ray from the player hits, across level walls, terrain, vegetation and
 * ridden mounts, and writes the winner into the caller's Ref holders. Each scene test is queued on
 * the app through enqueue and waited on with get(), so this runs off the app's own thread and
 * blocks until each result is ready. Every result is a pair of a hit flag and a distance, paired
 * again with a point, and the distance is what the candidates compete on. The holders are never
 * cleared here, so whatever the caller leaves in them takes part in every comparison.
 */
package com.obraro.legendsofraavana.game.NPC

import com.jme3.math.Ray
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.IndraLokAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.Mounts.MountStateInterface
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

fun CoroutineScope.collisionJob1(
    appMain: LegendsOfRaavana,
    optionalRayToUse: Ray?,
    closerCollision: Ref.ObjectRef<Pair<Pair<Boolean, Float>, Vector3f>>,
    character: PlayerCharacter,
    isCloserCollisionMountType: Ref.BooleanRef,
    closerCollisionMountType: Ref.ObjectRef<MountNPCAbstract.MountType>,
    closerMountCollisionMount: Ref.ObjectRef<MountNPCAbstract>
) {
    // Throws CancellationException if the scope's job is already cancelled, before any scene work
    // is queued.
    ensureActive()
    try{
        //collisions with walls
        val wallCollision = appMain.enqueue(appMain.detectCollisionByCallable(true, appMain.levelSceneRootNode, optionalRay = optionalRayToUse)).get() as Pair<Pair<Boolean, Float>, Vector3f>
        //collisions with terrain
        val terrainCollision = appMain.enqueue(appMain.detectCollisionByCallable(true, appMain.levelTerrainRootNode, optionalRay = optionalRayToUse)).get() as Pair<Pair<Boolean, Float>, Vector3f>

        //collision with vegetation
        val listToCheckVegetationCollision = mutableListOf<Geometry>()
        appMain.vegetationPhysicsGeometries.forEach {
            if(it.spatial!= null){
                val direction = it.spatial.worldTranslation.subtract(character.holderNode.getChild(0).worldTranslation.clone())

                // With a ray, a geometry is admitted by the angle between the horizontal direction
                // to it and the ray's horizontal direction, with y zeroed on both sides; without a
                // ray, every vegetation geometry with a spatial goes to the test.
                optionalRayToUse?.let{ray->
                    val dirAngleToVeg = abs(Vector3f(direction.x, 0f, direction.z).normalize().angleBetween(Vector3f(ray.direction.x, 0f, ray.direction.z).normalize()))
                    if((dirAngleToVeg <= (Math.PI/18f).toFloat()) || (dirAngleToVeg <= ((Math.PI*35f)/18f).toFloat())){
                        listToCheckVegetationCollision.add(it.spatial as Geometry)
                    }
                }?:run{
                    listToCheckVegetationCollision.add(it.spatial as Geometry)
                }
            }
        }

        // The false first argument and the explicit geometry list differ from the wall and terrain
        // calls, so only the gathered vegetation geometries under that root are tested.
        val vegetationCollision = appMain.enqueue(appMain.detectCollisionByCallable(false, appMain.vegetationPhysicsGeomRootNode, true, listToCheckVegetationCollision, optionalRay = optionalRayToUse)).get() as Pair<Pair<Boolean, Float>, Vector3f>
        // Only the nearer of wall and terrain by distance is considered, and it is stored only if
        // its own hit flag is set; for example, wall at 3.0 and terrain at 5.0 picks the wall, and
        // equal distances fall to terrain.
        if(wallCollision.first.second < terrainCollision.first.second){
            // wall is closer than terrain
            if(wallCollision.first.first)
                closerCollision.element = wallCollision
        }else{
            if(terrainCollision.first.first)
                closerCollision.element = terrainCollision
        }

        // Vegetation fills an empty holder only when it reports a hit.
        if(closerCollision.element == null && vegetationCollision.first.first){
            if(vegetationCollision.first.first){
                closerCollision.element = vegetationCollision
            }
        }
        else if(closerCollision.element != null){
            //vegetationCollision is closer than the wall or terrain collision
            if(vegetationCollision.first.second <= closerCollision.element!!.first.second){
                // Uses <=, so at equal distance vegetation beats the wall or terrain result.
                closerCollision.element = vegetationCollision

            }
        }

        // check for Mount Collision
        appMain.currentLevelState?.let{
            // Mount checks run only in level states that implement MountStateInterface; the boss
            // mount is tested before any guard mounts.
            if(it is MountStateInterface){
                it.bossMountControl?.mountNPCAbstract?.let{ mountNpc ->
                    val mountCollisionPair = character.mountCollisionDetectionHelper(
                        mountNPCAbstract = mountNpc,
                        appMain = appMain,
                        optionalRayToUse = optionalRayToUse
                    )
                    if(mountCollisionPair.first.first){
                        // Strict < means a mount at exactly the stored distance does not take
                        // over; a winning mount also sets the three mount holders, which are never
                        // reset to false or null here.
                        if(closerCollision.element ==null || mountCollisionPair.first.second < closerCollision.element!!.first.second){
                            closerCollision.element = mountCollisionPair
                            isCloserCollisionMountType.element = true
                            closerCollisionMountType.element = mountNpc.mountType
                            closerMountCollisionMount.element = mountNpc
                        }

                    }
                }

                // Guard mounts are checked only when the state is both a mount state and
                // IndraLokAppState; each guard is compared against the running nearest, so a later
                // nearer guard replaces an earlier one.
                if(it is IndraLokAppState){
                    it.guardMountControlMap.forEach {
                        val mountCollisionPair = character.mountCollisionDetectionHelper(
                            mountNPCAbstract = it.value.mountNPCAbstract,
                            appMain = appMain,
                            optionalRayToUse = optionalRayToUse
                        )
                        if(mountCollisionPair.first.first){
                            if(closerCollision.element ==null || mountCollisionPair.first.second < closerCollision.element!!.first.second){
                                closerCollision.element = mountCollisionPair
                                closerCollisionMountType.element = it.value.mountNPCAbstract.mountType
                                closerMountCollisionMount.element = it.value.mountNPCAbstract
                                isCloserCollisionMountType.element = true
                            }

                        }
                    }
                }
            }
        }
    }catch (e: UnsupportedOperationException){
    }

}
