/*
 * Exposes the activity's view-model store as a no-argument function, read on each call.
 */
package com.obraro.legendsofraavana

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Supplies the activity's view-model store.
 */
class ActivityStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
