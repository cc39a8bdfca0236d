/*
 * Second coroutine exception handler, built the same way: it is keyed by the caller and drops
 * every exception handed to it without any logging.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Nothing from the exception or its context is read, so the failure leaves no trace.
 */
class MountNPCAbstractExceptionHandler2(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Exceptions from the coroutine are ignored
    }
}
