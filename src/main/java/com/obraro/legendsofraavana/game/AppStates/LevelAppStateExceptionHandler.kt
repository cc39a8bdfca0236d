package com.obraro.legendsofraavana.game.AppStates

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Receives uncaught exceptions from coroutines running under this context and discards them.
 * Nothing is logged or rethrown.
 */
class LevelAppStateExceptionHandler (key: CoroutineExceptionHandler.Key):
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {

        }
    }
