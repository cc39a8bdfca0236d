/*
 * Defines a touch handler for the chariot-mounted player whose MOVE, UP and other branches are
 * empty. gameLevel reads the current level from GameHelper's level config and falls back to 1 when
 * the config or its value is missing. The companion object keeps one shared instance, which the
 * first getInstance call creates and clearInstance drops.
 */
package com.obraro.legendsofraavana.game.TouchHandlersSingleton

import com.jme3.input.event.TouchEvent
import com.obraro.legendsofraavana.Interfaces.LevelTouchHandlerAbstract
import com.obraro.legendsofraavana.game.GameHelper
import com.obraro.legendsofraavana.game.LegendsOfRaavana

class PlayerChariotMountTouchHandler(app: LegendsOfRaavana) :
    LevelTouchHandlerAbstract(app) {

    override val gameLevel: Int get() {
        return GameHelper.levelsJsonConfig?.currentLevel?.get() ?: 1
    }

    override fun onTouchEventDetected(e: TouchEvent) {
        when(e.type) {
            TouchEvent.Type.MOVE -> {

            }

            TouchEvent.Type.UP -> {

            }

            else -> {

            }
        }
    }

    companion object {
        private var _instance: PlayerChariotMountTouchHandler? = null

        /**
         * The app argument is used only when no instance exists; later calls return the stored
         * handler whatever app is passed.
         */
        fun getInstance(app: LegendsOfRaavana): PlayerChariotMountTouchHandler {
            return run {
                if (_instance == null) {
                    synchronized(this) {
                        val instance = PlayerChariotMountTouchHandler(app)
                        _instance = instance
                        instance
                    }
                } else {
                    _instance!!
                }
            }
        }

        fun clearInstance() {
            // No freeHandler call is made here, and the next getInstance builds a fresh handler.
            _instance = null
        }
    }
}
