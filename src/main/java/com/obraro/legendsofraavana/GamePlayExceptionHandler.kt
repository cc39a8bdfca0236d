/*
 * Coroutine context element that receives uncaught coroutine exceptions under the given key and
 * neither rethrows nor logs them.
 */
package com.obraro.legendsofraavana

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class GamePlayExceptionHandler(key: CoroutineExceptionHandler.Key): AbstractCoroutineContextElement(key),CoroutineExceptionHandler{
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Uncaught coroutine exceptions are deliberately ignored.
    }
}
