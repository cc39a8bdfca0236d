/*
 * Coroutine exception handler that prints the stack trace of each uncaught failure; it sits in a
 * coroutine context under the key passed to its constructor.
 */
package com.obraro.legendsofraavana.game.NPC

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class NpcCoroutineExceptionHandler(
    key: CoroutineExceptionHandler.Key,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    // Exceptions from NPC coroutines are reported and not rethrown.
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
    }
}
