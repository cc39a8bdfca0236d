/*
 * Coroutine exception handler that registers under the key its caller passes and discards every
 * exception it receives, so a failing coroutine reports nothing.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The key comes from the constructor, so the element is stored in a coroutine context under
 * whatever key the caller gives.
 */
class MountNPCAbstractExceptionHandler1(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Exceptions from the coroutine are ignored
    }
}
