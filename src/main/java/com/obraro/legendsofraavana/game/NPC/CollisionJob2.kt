/*
 * Finds which living non-player NPC a ray from the player hits first, combining the level's
 * regular NPC list with its boss and guard map. Each NPC's model is tested through a callable
 * queued on the app and awaited with get(), and every hit is collected with its NPC. When both
 * passes complete, the nearest hit, or null when there are none, replaces whatever the caller's
 * holder held. Unlike the wall and terrain search, this is a plain function with no cancellation
 * check.
 */
package com.obraro.legendsofraavana.game.NPC

import android.util.Log
import com.jme3.math.Ray
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlin.jvm.internal.Ref

fun collisionJob2(
    appMain: LegendsOfRaavana,
    npcclosestCollision: Ref.ObjectRef<Pair<NPCAbstract, Pair<Pair<Boolean, Float>, Vector3f>>?>,
    character: PlayerCharacter,
    optionalRayToUse: Ray?
) {
    try {
    val coll = mutableListOf<Pair<NPCAbstract, Pair<Pair<Boolean, Float>, Vector3f>>>()

    //regular npcs of the level, skipping the player and the dead
    appMain.currentLevelState?.npcControlsList?.let {
        for (nca in it) {
            val npcData1 = nca.npcData
            // The player's own holder node is skipped so the ray cannot hit its source, and dead
            // NPCs are skipped so they cannot be chosen.
            if(npcData1.holderNode == character.holderNode || npcData1.npcGameState.isDead){
                continue
            }
            // The model is taken as the holder's first child and must be a Node, or the cast
            // throws.
            val node1 = (npcData1.holderNode as Node).getChild(0) as Node
            // Holders whose name is listed get only their child named hitObject tested; others
            // pass null for the list.
            val geomListToCheckCollision = if (LegendsOfRaavana.listOfNPCHolderWithHitObject.contains(
                    npcData1.holderNode.name
                )) listOf(
                node1.getChild(
                    "hitObject"
                ) as Geometry
            ) else null
            val collisionDetection1 = appMain.enqueue(
                appMain.detectCollisionByCallable(
                    false,
                    node1,
                    true,
                    geomListToCheckCollision,
                    optionalRay = optionalRayToUse
                )
            ).get() as Pair<Pair<Boolean, Float>, Vector3f>
            if (collisionDetection1.first.first) {
                coll.add(Pair(npcData1, collisionDetection1))
            }
        }
    }

    //bosses and guards of the level
    appMain.currentLevelState?.bossAndGuardsControlMap?.let {
        for (entry in it) {
            val node2 = (entry.value.npcData.holderNode as Node).getChild(0) as Node
            // Mounted bosses and guards have the test narrowed to the first geometry two levels
            // below the model; if that lookup or test throws any exception, the whole model node
            // is tested instead.
            val collisionDetection2 = if (entry.value.npcData.npcGameState.isMounted) {
                //mounted: test the first geometry under the model, else fall back to the whole model
                try {
                    appMain.enqueue(
                        appMain.detectCollisionByCallable(
                            false,
                            null,
                            true,
                            listOf((node2.getChild(0) as Node).getChild(0) as Geometry),
                            optionalRay = optionalRayToUse
                        )
                    ).get() as Pair<Pair<Boolean, Float>, Vector3f>
                } catch(e: Exception){
                    appMain.enqueue(
                        appMain.detectCollisionByCallable(
                            false,
                            node2,
                            true,
                            optionalRay = optionalRayToUse
                        )
                    ).get() as Pair<Pair<Boolean, Float>, Vector3f>
                }

            } else {
                appMain.enqueue(
                    appMain.detectCollisionByCallable(
                        false,
                        node2,
                        true,
                        if (LegendsOfRaavana.listOfNPCHolderWithHitObject.contains(
                                entry.value.npcData.holderNode.name
                            )) listOf(
                            node2.getChild(
                                "hitObject"
                            ) as Geometry
                        ) else null,
                        optionalRay = optionalRayToUse
                    )
                ).get() as Pair<Pair<Boolean, Float>, Vector3f>
            }


            if (collisionDetection2.first.first) {
                coll.add(Pair(entry.value.npcData, collisionDetection2))
            }
        }
    }
    // Picks the smallest distance, so hits at 4.2 and 2.7 give the 2.7 one; on ties the earlier
    // entry wins, which puts regular NPCs ahead of bosses and guards.
    val closestCallToNPC = coll.minByOrNull { it.second.first.second }
    // Runs even with no hits, so an empty search writes null over the previous value.
    npcclosestCollision.element = closestCallToNPC
    } catch (e: UnsupportedOperationException){
        // Since the holder is assigned last, this exception leaves the caller's previous value in
        // place.
        Log.d("CollisionDetection", "Error will collision detection ${e.message}")
    }
}
