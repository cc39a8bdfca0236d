package com.obraro.legendsofraavana

import androidx.lifecycle.ViewModelStoreOwner

private class OwnerProducerLambda(private val ownerProducer: Function0<*>) : Function0<ViewModelStoreOwner> {

    /**
     * The cast throws ClassCastException when the producer returns anything other than a
     * ViewModelStoreOwner.
     */
    override fun invoke(): ViewModelStoreOwner = ownerProducer.invoke() as ViewModelStoreOwner

}
