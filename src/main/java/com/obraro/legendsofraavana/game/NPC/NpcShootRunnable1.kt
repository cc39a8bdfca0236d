/*
 * Update-loop task that aims a throwable at the player when nothing blocks the shot, recording the
 * player as the hit and as the target.
 */
package com.obraro.legendsofraavana.game.NPC

import com.jme3.math.Vector3f
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.ThrowableControl

class NpcShootRunnable1(
    private val control: ThrowableControl,
    private val distanceBetweenPlayerAndNpc: Float,
    private val playerLocation: Vector3f,
    private val playerNpcData: NPCAbstract
) : Runnable {
    override fun run() {
        // The hit point is 1.5 above the player, so (10, 0, 5) gives (10, 1.5, 5), and the
        // distance is the NPC-to-player distance.
        control.closestCollisionPairOnShoot =
            Pair(
                Pair(
                    true,
                    distanceBetweenPlayerAndNpc
                ),
                playerLocation.add(0f, 1.5f, 0f).clone()
            )
        control.targetNPCHolderNode = playerNpcData.holderNode
        control.targetNPCGameState = playerNpcData.npcGameState
    }

}
