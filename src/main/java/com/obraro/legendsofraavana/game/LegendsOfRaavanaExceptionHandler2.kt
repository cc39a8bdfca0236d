/*
 * Coroutine exception handler, registered under the given key, that receives uncaught coroutine
 * exceptions and discards them.
 */
package com.obraro.legendsofraavana.game

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class LegendsOfRaavanaExceptionHandler2(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    /**
     * Nothing is logged or rethrown here.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Do nothing
    }
}
