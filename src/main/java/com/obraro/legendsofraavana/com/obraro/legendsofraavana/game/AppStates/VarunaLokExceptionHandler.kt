/*
 * Registers as a coroutine exception handler under the given key; handleException has an empty
 * body, so exceptions routed here are dropped.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class VarunaLokExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {

    }
}
