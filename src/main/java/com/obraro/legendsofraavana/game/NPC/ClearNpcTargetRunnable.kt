/*
 * Drops the throwable's NPC target, holder node and game state together, unless a throw is still
 * in progress and needs them.
 */
package com.obraro.legendsofraavana.game.NPC

import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.ThrowableControl

class ClearNpcTargetRunnable(
    private val throwable: ThrowableControl
) : Runnable {
    override fun run() {
        if (!throwable.isCurrentThrowInProgress()) {
            throwable.targetNPCHolderNode = null
            throwable.targetNPCGameState = null
        }
    }
}
