/*
 * Update-loop task that aims a throwable at the obstacle in the shared Ref, reading it when the
 * task runs.
 */
package com.obraro.legendsofraavana.game.NPC

import com.jme3.math.Vector3f
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.ThrowableControl
import kotlin.jvm.internal.Ref

class NpcShootRunnable2(
    private val control: ThrowableControl,

    private val closestCollisionPair: Ref.ObjectRef<*>
) : Runnable {
    override fun run() {
        control.closestCollisionPairOnShoot = closestCollisionPair.element as Pair<Pair<Boolean, Float>, Vector3f>?
        if (!control.isCurrentThrowInProgress()) {
            control.targetNPCHolderNode = null
            control.targetNPCGameState = null
        }
    }
}
