package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The empty body means uncaught exceptions routed here are neither logged nor rethrown.
 */
class VayuLokExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {

    }
}
