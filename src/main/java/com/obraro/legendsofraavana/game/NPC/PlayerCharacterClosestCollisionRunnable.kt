/*
 * Copies the result of a closest-collision search into the throwable. The collision pair is read
 * from one shared reference, and the game state and holder node of the mount come from a second
 * reference.
 */
package com.obraro.legendsofraavana.game.NPC

import com.jme3.math.Vector3f
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.ThrowableControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract

import kotlin.Pair
import kotlin.jvm.internal.Ref

class PlayerCharacterClosestCollisionRunnable(
    private val throwable: ThrowableControl,
    private val closerCollision: Ref.ObjectRef<*>,
    private val closerMountCollisionMount: Ref.ObjectRef<*>
) : Runnable {
    override fun run() {
        // The unchecked cast expects a Pair of a Boolean-Float pair and a Vector3f; a null element
        // clears the stored pair.
        throwable.closestCollisionPairOnShoot =
            closerCollision.element as Pair<Pair<Boolean, Float>, Vector3f>?
        throwable.targetMountGameState =
            (closerMountCollisionMount.element as MountNPCAbstract?)?.mountGameState
        throwable.targetMountHolderNode =
            (closerMountCollisionMount.element as MountNPCAbstract?)?.mountHolderNode
    }
}
