/*
 * Turns drag gestures into player movement input. On each MOVE event the deltas are compressed
 * past ±30 on x and ±25 on y, fed to the app's dx and dy smoothers, and a move flag is set. UP
 * clears both smoothers, zeroes dx and dy and lowers the flag. Events are skipped during a level
 * transition or while the player is dead or dying, with no mount check. The companion object holds
 * one shared instance.
 */
package com.obraro.legendsofraavana.game.TouchHandlersSingleton

import com.jme3.input.event.TouchEvent
import com.obraro.legendsofraavana.Interfaces.LevelTouchHandlerAbstract
import com.obraro.legendsofraavana.game.LegendsOfRaavana

import java.util.Date

class PlayerNPCTouchHandler private constructor(app: LegendsOfRaavana) : LevelTouchHandlerAbstract(app) {

    override val gameLevel: Int get() {
        return app.gameplayViewModel.currentLevel.value ?: 1
    }

    override fun onTouchEventDetected(e: TouchEvent) {
        if(app.levelTransitionInProgress || app.playerCharacterControl.npcData.npcGameState.isDead
            || app.playerCharacterControl.npcData.npcGameState.isDeadAnimInProgress
        ) return
        when(e.type) {
            TouchEvent.Type.MOVE -> {

                // Only a third of the excess beyond 30 counts: deltaX 45 gives 30 + 15/3 = 35, and
                // -45 gives -35.
                val correctedDx = if(e.deltaX <= -30.0f) {
                    -30.0f + (e.deltaX + 30.0f) / 3
                } else if(e.deltaX > 30.0f){
                    30.0f + (e.deltaX - 30.0f) / 3
                }else {
                    e.deltaX
                }
                // Same scheme with a 25 threshold: deltaY -40 gives -25 + (-15)/3 = -30.
                val correctedDY =
                    if(e.deltaY <= -25.0f) {
                        -25.0f + (e.deltaY + 25) / 3
                    } else if(e.deltaY > 25.0f){
                        25.0f + (e.deltaY - 25.0f) / 3
                    }else {
                        e.deltaY
                    }
                // Reset before add, so the sign check compares the new delta against buffered
                // deltas only.
                app.dxMoveSmoother.resetIfDeltaAndListOfDifferentSign(correctedDx)
                app.dxMoveSmoother.addNewDelta(correctedDx)
                app.dyMoveSmoother.resetIfDeltaAndListOfDifferentSign(correctedDY)
                app.dyMoveSmoother.addNewDelta(correctedDY)
                app.isMoveTouchEventDetected = true

            }

            // Clearing on UP makes the next drag start from empty smoothers and zero motion.
            TouchEvent.Type.UP -> {
                app.dxMoveSmoother.clearOnUpPressed()
                app.dyMoveSmoother.clearOnUpPressed()
                app.dx = 0.0f
                app.dy = 0.0f
                app.isMoveTouchEventDetected = false
            }

            else ->{

            }
        }
    }


    var lastUpdatedTime = Date().time
    companion object {
        private var _instance: PlayerNPCTouchHandler? = null

        fun getInstance(app: LegendsOfRaavana): PlayerNPCTouchHandler {
            return run {
                if (_instance == null) {
                    // This lock is taken on the app object, not on the companion, and the app
                    // argument is used only on the first call.
                    synchronized(
                        app
                    ) {
                        val instance =
                            PlayerNPCTouchHandler(
                                app
                            )
                        _instance = instance
                        instance
                    }
                } else {
                    _instance!!
                }
            }
        }

        fun clearInstance() {
            // freeHandler runs on the old handler before the reference is dropped, and the next
            // getInstance creates a new handler.
            _instance?.freeHandler()
            _instance = null
        }
    }
}
