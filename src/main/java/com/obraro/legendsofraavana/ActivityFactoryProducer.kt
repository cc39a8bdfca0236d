/*
 * Exposes the activity's default view-model factory as a no-argument function, read from the
 * activity on each call.
 */
package com.obraro.legendsofraavana

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Supplies the activity's default view-model factory.
 */
class ActivityFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
