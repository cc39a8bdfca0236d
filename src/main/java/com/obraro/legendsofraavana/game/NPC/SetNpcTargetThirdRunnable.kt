/*
 * Makes the NPC found by a collision search the throwable's target by storing that NPC's holder
 * node and game state.
 */
package com.obraro.legendsofraavana.game.NPC

import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.ThrowableControl

import kotlin.jvm.internal.Ref

class SetNpcTargetThirdRunnable(
    private val throwable: ThrowableControl,
    private val npcclosestCollision: Ref.ObjectRef<*>
) : Runnable {
    override fun run() {
        // The reference must hold a non-null Pair whose first value is an NPCAbstract, or the !!
        // and casts throw.
        throwable.targetNPCHolderNode = ((npcclosestCollision.element!! as Pair<*, *>).first as NPCAbstract).holderNode
        throwable.targetNPCGameState = ((npcclosestCollision.element!! as Pair<*, *>).first as NPCAbstract).npcGameState
    }
}
