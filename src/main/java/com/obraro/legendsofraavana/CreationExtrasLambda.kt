/*
 * Supplies CreationExtras for a ViewModel. It uses the producer's extras if they are present and
 * non-null, otherwise the owner's default extras, otherwise CreationExtras.Empty.
 */
package com.obraro.legendsofraavana

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.Lazy

private class CreationExtrasLambda(private val extrasProducer: Function0<CreationExtras?>?, private val ownerDelegate: Lazy<ViewModelStoreOwner>) : Function0<CreationExtras> {

    override fun invoke(): CreationExtras {
        // Reaching the second fallback reads ownerDelegate.value, which creates the lazy owner if
        // it does not exist yet.
        return extrasProducer?.invoke() ?: (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
    }

}
