/*
 * Lets a custom view hold a GameplayViewModel and a CoroutineScope from its host;
 * registerViewModel only sets the model when none is held, so unregisterViewModel must come before
 * switching models.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.CustomViews

import com.obraro.legendsofraavana.ViewModels.GameplayViewModel

import kotlinx.coroutines.CoroutineScope

interface CustomViewInterface {
    var mViewModel: GameplayViewModel?
    var vlifecycleScope: CoroutineScope?

    fun registerViewModel(viewModel: GameplayViewModel){
        if(mViewModel == null)
            mViewModel = viewModel
    }
    fun registerLifeCycleScope(scope: CoroutineScope){
        vlifecycleScope = scope
    }
    fun unregisterViewModel(){
        mViewModel = null
    }
    fun unregisterLifeCycleScope(){
        vlifecycleScope = null
    }
}
