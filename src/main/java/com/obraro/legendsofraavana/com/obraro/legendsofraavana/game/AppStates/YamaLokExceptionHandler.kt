/*
 * Coroutine exception handler installed under the supplied key whose handleException does nothing,
 * so any exception reaching it is silently discarded.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class YamaLokExceptionHandler(
    key: CoroutineExceptionHandler.Key
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {

    }
}
