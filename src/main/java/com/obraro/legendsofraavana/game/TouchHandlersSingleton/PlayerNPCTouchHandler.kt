package com.obraro.legendsofraavana.game.TouchHandlersSingleton

import com.jme3.input.event.TouchEvent
import com.obraro.legendsofraavana.Interfaces.LevelTouchHandlerAbstract
import com.obraro.legendsofraavana.game.LegendsOfRaavana

import java.util.Date

class PlayerNPCTouchHandler private constructor(app: LegendsOfRaavana) : LevelTouchHandlerAbstract(app) {

    override fun getGameLevel(): Int {
        return getApp().gameplayViewModel.currentLevel.value ?: 1
    }

    override fun onTouchEventDetected(e: TouchEvent) {
        // Unlike the mounted handler, this one does not check a mounted state. Only a transition,
        // death or the death animation blocks input.
        if(getApp().levelTransitionInProgress || getApp().playerCharacterControl.npcData.npcGameState.isDead
            || getApp().playerCharacterControl.npcData.npcGameState.isDeadAnimInProgress
        ) return
        when(e.type) {
            TouchEvent.Type.MOVE -> {

                // Beyond ±30 only a third of the excess passes, e.g. deltaX 60 gives 40, and -60
                // gives -40.
                val correctedDx = if(e.deltaX <= -30.0f) {
                    -30.0f + (e.deltaX + 30.0f) / 3
                } else if(e.deltaX > 30.0f){
                    30.0f + (e.deltaX - 30.0f) / 3
                }else {
                    e.deltaX
                }
                // Same compression with a ±25 threshold, e.g. deltaY 55 gives 35.
                val correctedDY =
                    if(e.deltaY <= -25.0f) {
                        -25.0f + (e.deltaY + 25) / 3
                    } else if(e.deltaY > 25.0f){
                        25.0f + (e.deltaY - 25.0f) / 3
                    }else {
                        e.deltaY
                    }
                // The sign check runs before the add, so a reversed delta is compared against the
                // old history rather than against itself.
                getApp().dxMoveSmoother.resetIfDeltaAndListOfDifferentSign(correctedDx)
                getApp().dxMoveSmoother.addNewDelta(correctedDx)
                getApp().dyMoveSmoother.resetIfDeltaAndListOfDifferentSign(correctedDY)
                getApp().dyMoveSmoother.addNewDelta(correctedDY)
                getApp().isMoveTouchEventDetected = true

            }

            // Release clears both smoothers and zeroes dx/dy, so no movement carries over.
            TouchEvent.Type.UP -> {
                getApp().dxMoveSmoother.clearOnUpPressed()
                getApp().dyMoveSmoother.clearOnUpPressed()
                getApp().dx = 0.0f
                getApp().dy = 0.0f
                getApp().isMoveTouchEventDetected = false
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
                    // The lock is taken on the app object, not on the companion.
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
            // The old handler is freed before its reference is dropped.
            _instance?.freeHandler()
            _instance = null
        }
    }
}
