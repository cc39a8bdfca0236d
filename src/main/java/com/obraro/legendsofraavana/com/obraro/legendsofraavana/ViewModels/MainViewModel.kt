package com.obraro.legendsofraavana.com.obraro.legendsofraavana.ViewModels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel() {
    //Trigger for showing the free weapon button
    var freeWeaponButtonTrigger = MutableLiveData(false)

    /**
     * Plain fields rather than LiveData, so changing them notifies no observer and they must be
     * read directly.
     */
    var newMessageToggle = false
    var newPurchaseMessages = ""
    //Triggers for message boxes
    var messageBoxLiveData = MutableLiveData(false)

    var isCloudSyncingInProgress = false

    //purchase queries
    var purchaseQueryDone = false
    var previousPurchaseDetected = false
    var previousPurchaseProduct : String?= null
    var newPurchaseProduct : String?= null
}
