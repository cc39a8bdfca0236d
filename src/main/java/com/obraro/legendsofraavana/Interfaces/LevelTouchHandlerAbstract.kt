/*
 * Base for level touch handlers: registerHandler installs this object as the app's current touch
 * handler, and freeHandler clears it.
 */
package com.obraro.legendsofraavana.Interfaces

import com.obraro.legendsofraavana.game.LegendsOfRaavana
import java.time.Instant

abstract class LevelTouchHandlerAbstract(val app: LegendsOfRaavana) :
    TouchHandlerLevelWiseInterface {
    abstract val gameLevel : Int
    var isTouchInProgress = false
    /**
     * Set at construction time, in epoch milliseconds.
     */
    var lastTouchedTimeInMs: Long = Instant.now().toEpochMilli()
    override fun registerHandler() {
        app.currentTouchHandler = this
    }

    override fun freeHandler() {
        app.currentTouchHandler = null
    }
}
