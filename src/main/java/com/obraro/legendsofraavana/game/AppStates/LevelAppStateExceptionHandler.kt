package com.obraro.legendsofraavana.game.AppStates

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Receives uncaught exceptions from coroutines running under this context and prints them.
 * Nothing is rethrown.
 */
class LevelAppStateExceptionHandler (key: CoroutineExceptionHandler.Key):
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
        }
    }
