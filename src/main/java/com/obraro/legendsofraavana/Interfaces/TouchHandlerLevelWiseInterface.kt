/*
 * Contract for a per-level touch handler: register, unregister and receive jME touch events.
 */
package com.obraro.legendsofraavana.Interfaces

import com.jme3.input.event.TouchEvent

interface TouchHandlerLevelWiseInterface {
    fun registerHandler()
    fun freeHandler()
    fun onTouchEventDetected(event: TouchEvent)
}
