/*
 * Picks the nearest obstacle on an NPC's shot line, then readies and launches that NPC's
 * throwable. invokeSuspend runs off the jME update thread. It passes each scene query and each
 * state change to the update loop through appMain.enqueue, and waits on the result where the next
 * step needs it. The chosen obstacle (scene geometry, terrain or a tree) goes into a Ref that is
 * shared with NpcShootRunnable2. With no obstacle, NpcShootRunnable1 aims at the player instead.
 * NpcShootRunnable3 then performs the throw with a throwable cached per key in the NPC's map.
 */
package com.obraro.legendsofraavana.game.NPC

import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.ThrowableControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.ThrowableWeaponsAppState
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs

/**
 * Holds what one NPC shot needs: distanceBetweenPlayerAndNpc caps which hits count as obstacles,
 * and playerLocation and playerNpcData describe the target.
 */
internal class NpcCollisionJob(
    private val appMain: LegendsOfRaavana,
    private val npc: NPCAbstract,
    private val direction: Vector3f,
    private val distanceBetweenPlayerAndNpc: Float,
    private val detectTerrainToo: Boolean,
    private val isVfxNeeded: Boolean,
    private val weaponType: WeaponType,
    private val initialThrowAlignment: Quaternion?,
    private val playerLocation: Vector3f,
    private val playerNpcData: NPCAbstract
) {
    /**
     * Must not run on the jME update thread, because each get() blocks until the update loop has
     * run the queued callable, and that can never happen while the loop's own thread is waiting.
     */
    fun invokeSuspend() {

        try {
            // A scene hit counts only when it is flagged as a hit and is nearer than the player,
            // so anything behind the target is ignored.
            val closestCollisionPair = appMain.enqueue(
                appMain.detectCollisionForNPCByCallable(
                    npc,
                    direction,
                    appMain.levelSceneRootNode
                )
            ).get()
            val npcCollisionFalse = Pair(false, Float.POSITIVE_INFINITY)
            val clsoestPair =
                Pair(npcCollisionFalse, null)
            // Mutable holder for the chosen collision pair (hit flag and distance, then point).
            // NpcShootRunnable2 reads its element later, when it runs, and null means nothing
            // stands between the NPC and the player.
            val closestCollisionPair2 = Ref.ObjectRef<Any?>()
            closestCollisionPair2.element =
                if (closestCollisionPair.first.first && closestCollisionPair.first.second < distanceBetweenPlayerAndNpc) {
                    closestCollisionPair
                } else {
                    null
                }
            if (detectTerrainToo) {
                val closestTerrainCollisionPair = appMain.enqueue(
                    appMain.detectCollisionForNPCByCallable(
                        npc,
                        direction,
                        appMain.levelTerrainRootNode
                    )
                ).get()
                // Terrain takes over only when it is nearer than the current choice or, with no
                // choice yet, nearer than the player; for example, with the player at 20, a scene
                // hit at 12 and terrain at 8, the terrain is picked.
                if (closestTerrainCollisionPair.first.first) {
                    if (closestCollisionPair2.element != null) {
                        if (closestTerrainCollisionPair.first.second < (closestCollisionPair2.element as Pair<Pair<Boolean, Float>, Vector3f?>).first.second) {
                            closestCollisionPair2.element = closestTerrainCollisionPair
                        }
                    } else {
                        if (closestTerrainCollisionPair.first.second < distanceBetweenPlayerAndNpc) {
                            closestCollisionPair2.element = closestTerrainCollisionPair
                        }
                    }
                }
            } else {
                if (closestCollisionPair.first.second < distanceBetweenPlayerAndNpc) {
                    closestCollisionPair2.element = closestCollisionPair
                }
            }
            // Narrows the vegetation geometries to those lying near the shot's heading, so the
            // tree hit test runs on fewer geometries; each control's spatial must be a Geometry or
            // the cast throws.
            val geometriesOfTree = appMain.vegetationPhysicsGeometries
                .mapNotNull { control ->
                    control.spatial?.let { spatial ->
                        val directionToObstacle = spatial.worldTranslation.subtract(
                            npc.holderNode.getChild(
                                0
                            ).worldTranslation.clone()
                        )
                        // Both directions are flattened onto the XZ plane before they are
                        // compared, so a tree's height above or below the NPC does not change the
                        // angle.
                        val projectDir =
                            Vector3f(
                                directionToObstacle.x,
                                0f,
                                directionToObstacle.z
                            ).normalize()
                        val projectedShootDirection =
                            Vector3f(direction.x, 0f, direction.z).normalize()
                        val angleBetweenShootingAndObst =
                            abs(projectDir.angleBetween(projectedShootDirection))
                        // treeCollisionCheckAngleForNPC sets the half-width of the cone of
                        // headings whose trees are tested.
                        if (angleBetweenShootingAndObst <= NPCAbstract.treeCollisionCheckAngleForNPC ||
                            angleBetweenShootingAndObst >= 2 * PI.toFloat() - NPCAbstract.treeCollisionCheckAngleForNPC
                        )
                            (spatial as Geometry)
                        else
                            null
                    }
                }

            val closestNonTerrainGeomCollision = appMain.enqueue(
                appMain.detectCollisionForNPCHitGeomByCallable(
                    npc,
                    direction,
                    geometriesOfTree
                )
            ).get()


            // A tree hit fills an empty choice; otherwise it replaces the current choice when its
            // distance is equal or smaller, so a tree at 8 wins over terrain at 8.
            if (closestCollisionPair2.element == null && closestNonTerrainGeomCollision.first.first) {
                if (closestNonTerrainGeomCollision.first.first)
                    closestCollisionPair2.element = closestNonTerrainGeomCollision
            } else if (closestCollisionPair2.element != null && closestNonTerrainGeomCollision.first.second <= (closestCollisionPair2.element as Pair<Pair<Boolean, Float>, Vector3f?>).first.second)
                closestCollisionPair2.element = closestNonTerrainGeomCollision

            var throwable: ThrowableControl? = null
            // If the app state lookup throws, the result is null, after which no new throwable can
            // be created and NpcShootRunnable3 skips the throw.
            val throwableState = appMain.enqueue<ThrowableWeaponsAppState?> {
                try {
                    appMain.stateManager.getState(
                        ThrowableWeaponsAppState::class.java
                    )
                } catch (e: Exception) {
                    return@enqueue null
                }
            }.get()

            // The key separates the plain weapon from its VFX variant, so an NPC caches at most
            // one throwable of each.
            val throwableIdForMap =
                if (isVfxNeeded)
                    weaponType.name + LegendsOfRaavana.appendedVFXName else weaponType.name
            // The first shot with a key creates the throwable on the update thread and caches it;
            // later shots reuse the cached instance.
            if (npc.mapOfCurrentThrowableInScene[throwableIdForMap] == null) {
                throwable = appMain.enqueue<ThrowableControl?> {
                    if (throwableIdForMap == weaponType.name)
                        throwableState?.createThrowableForNPC(
                            weaponType = weaponType,
                            mainApp = appMain,
                            npcData = npc,
                            initialAlignment = initialThrowAlignment
                        )
                    else throwableState?.createVFXThrowableTypeForNPC(
                        appMain,
                        npc,
                        initialThrowAlignment
                    )
                }.get()
                val createdThrowable = throwable
                if (createdThrowable != null) {
                    appMain.enqueue<ThrowableControl?> {
                        npc.mapOfCurrentThrowableInScene.put(
                            throwableIdForMap,
                            createdThrowable
                        )
                    }.get()
                }
            } else {
                // The map is read on the update thread, like the write to it above.
                appMain.enqueue<Unit> {
                    throwable = npc.mapOfCurrentThrowableInScene[throwableIdForMap]
                }.get()
            }

            // Without a throwable nothing is queued and the shot is dropped.
            throwable?.let { throwable ->
                if (closestCollisionPair2.element == null)
                    // With no obstacle the throwable aims at the player; otherwise it aims at the
                    // chosen obstacle.
                    appMain.enqueue(
                        NpcShootRunnable1(
                            control = throwable,
                            distanceBetweenPlayerAndNpc = distanceBetweenPlayerAndNpc,
                            playerLocation = playerLocation,
                            playerNpcData = playerNpcData
                        )
                    )
                else
                    appMain.enqueue(
                        NpcShootRunnable2(
                            control = throwable,
                            closestCollisionPair = closestCollisionPair2
                        )
                    )
                appMain.enqueue<Unit> {
                    throwable.playerTargetPositionAtLaunch = playerLocation
                }
                // These tasks are queued without waiting, and the update loop runs its queue in
                // order, so the target and the player's launch-time position are already set on
                // the control when NpcShootRunnable3 throws.
                appMain.enqueue(
                    NpcShootRunnable3(
                        throwableIdForMap = throwableIdForMap,
                        weaponType = weaponType,
                        npc = npc,
                        throwableState = throwableState,
                        control = throwable,
                        direction = direction
                    )
                )
            }
        } catch (e: UnsupportedOperationException) {

        }
    }
}
