/*
 * Returns the owner's ViewModelStore and creates the lazy owner on the first call.
 */
package com.obraro.legendsofraavana

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy

private class ViewModelStoreLambda(private val ownerDelegate: Lazy<ViewModelStoreOwner>) : Function0<ViewModelStore> {

    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore

}
