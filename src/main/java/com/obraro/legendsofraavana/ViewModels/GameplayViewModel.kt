/*
 * Holds the gameplay screen's shared state: LiveData values that the game updates with postValue,
 * plain flags and vectors read and written directly, and a weapon inventory map. Inventory changes
 * edit the map in place and are announced through FieldSubjects observer objects, not by
 * re-posting the LiveData. Adding a weapon either merges its quantity through
 * updateAnyWeaponQuantity or inserts it and notifies addInventoryField. Quantity updates notify
 * anyWeaponQuantityField, and also selectedWeaponQuantityField when the selected weapon is
 * affected. The companion factories build the model from a level number, given directly or read
 * from saved-state arguments.
 */
package com.obraro.legendsofraavana.ViewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras

import com.jme3.math.FastMath
import com.jme3.math.Vector2f
import com.obraro.legendsofraavana.GameplayActivityArgs
import com.obraro.legendsofraavana.Interfaces.FieldObserver
import com.obraro.legendsofraavana.Interfaces.FieldSubjects
import com.obraro.legendsofraavana.data.WeaponListItem
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.GameHelper

/**
 * Holding the data for gameplay mode
 * The UI entity for any change in values on the game are maintained here in.
 */

class GameplayViewModel(initialLoadedLevel: Int, subLevel: Int) :
    ViewModel() {

    /**
     * Starts at the level the factory passed in and changes only through setCurrentLevel.
     */
    private val _currentLevel: MutableLiveData<Int> = MutableLiveData(initialLoadedLevel)
    val currentLevel: LiveData<Int>
        get() = _currentLevel
    var currentSubLevel: Int = subLevel
        private set

    /**
     * The sub-level is assigned at once and the level is posted afterwards, so an observer of
     * currentLevel that reads currentSubLevel already sees the new sub-level.
     */
    fun setCurrentLevel(level: Int, subLevel: Int = 0) {
        currentSubLevel = subLevel
        _currentLevel.postValue(level)
    }

    var letterIndex = 0
    var levelCompletedTransitionInProgress = MutableLiveData(false)
    var cameraPanInProgress = false

    var shouldCrossHairScale: Boolean = false
    var playerJumpButtonDown: Boolean = false

    //level transition status variables
    var isInterstitialAdInProgress: Boolean = false
    var startViewPortDarkening: Boolean = false
    var viewPortDarkeningTimer: Float = -100f
    var cameraPanClickedToggle: Boolean = false

    //display and text notification variables
    val uiDisplayTrigger = MutableLiveData(false)

    private val _textNotification: MutableLiveData<String> = MutableLiveData("")
    val textNotification: LiveData<String>
        get() = _textNotification

    /**
     * postValue delivers on the main thread later, so when several texts are posted before it
     * runs, observers receive only the last one.
     */
    fun setTextNotification(text: String) {
        _textNotification.postValue(text)
    }

    /**
     * Computed once from the companion's textUpdateInterval of 0.25, so it starts at (3000 + 0.25)
     * / 1000 = 3.00025.
     */
    var textUpdateTimer = (3000.0f + textUpdateInterval) / 1000f

    private var congratulationText = "Mission Accomplished"

    fun getCongratulationText() = congratulationText

    /**
     * Calling this with no argument replaces the initial short text with the longer loading
     * message.
     */
    fun setCongratulationText(text: String = "Congratulations Mission Complete. Loading Next Mission..") {
        congratulationText = text
    }

    //health and armour details
    private val _currentPlayerHealthScore: MutableLiveData<Int> = MutableLiveData(100)
    val currentHealthScore: LiveData<Int>
        get() = _currentPlayerHealthScore

    var currentBossHealthScore: Int = 100
    var currentDonnedArmourHealth: MutableLiveData<Float> = MutableLiveData(500f)
    var isArmourDonned = false

    /**
     * The boss score is written synchronously and only when given, while the player score is
     * posted, so its LiveData value changes later.
     */
    fun setCurrentPlayerHealthScore(score: Int, bossHealthScore: Int? = null) {
        if (bossHealthScore != null)
            currentBossHealthScore = bossHealthScore
        _currentPlayerHealthScore.postValue(score)
    }

    /**
     * Read once at construction; it is 0 when the config object or its armour count is null.
     */
    private var _currentArmourQuantity: MutableLiveData<Int> = MutableLiveData(
        GameHelper.levelsJsonConfig?.currentBrahmaArmourInventory ?: 0
    )

    val currentArmourQuantity: LiveData<Int>
        get() = _currentArmourQuantity

    var isPlayerDeadLiveData = MutableLiveData(false)

    //player location and directions

    val playerLocationLiveDataXY = MutableLiveData(Vector2f(0f, 0f))
    val playerViewDirectionXY = Vector2f(0f, 1f)

    /**
     * The null entries are keys whose positions are not yet known, so readers must handle a null
     * Vector2f; only "BOSS" starts with a position.
     */
    val mapOfNPCBossAndMissionLocation = mutableMapOf(
        "BOSS" to Vector2f(-256f, 323f),
        "MissionTargetObject" to null,
        "obj1" to null,
        "obj2" to null,
        "obj3" to null
    )

    var heightForYakshaMap = 0f
    var mountButtonAvailableLiveData = MutableLiveData(false)
    var requestToMount = false

    fun resetScoreForNextLevel(playerHealth: Int = 100, bossHealthScore: Int = 100) {
        setCurrentPlayerHealthScore(playerHealth, bossHealthScore)
    }

    //button down states
    val analogPadDirection = Vector2f(0f, 0f)
    var shootButtonDownDetected: Boolean = false

    //*********Weapon Inventory******************//
    private val _currentWeaponInventory =
        MutableLiveData<MutableMap<WeaponType, WeaponListItem>>(mutableMapOf())
    //currently selected weapon
    var currentWeapon: WeaponListItem? = null
    val currentWeaponInventory: LiveData<MutableMap<WeaponType, WeaponListItem>>
        get() = _currentWeaponInventory
    var manuallyChangeWeaponType = MutableLiveData(WeaponType.SIMPLEMACE)

    //weapon shooting variables
    var shootType = ShootType.NONE

    /**
     * Holds one false entry per shoot type, so a lookup for these three types never returns null.
     */
    val shootButtonsDownStateMap: HashMap<ShootType, Boolean> = hashMapOf(
        ShootType.SimpleShoot to false,
        ShootType.VFXShoot to false,
        ShootType.ShockwaveSpecialShoot to false,
    )

    //observer for minimap generation

    private var _mapImageUpdateTrigger: MutableLiveData<Boolean> = MutableLiveData(false)
    val mapImageUpdateTrigger: LiveData<Boolean>
        get() = _mapImageUpdateTrigger

    fun triggerMapImageUpdate(height: Float) {
        // The height is stored before the post, so observers see the new height.
        heightForYakshaMap = height
        _mapImageUpdateTrigger.postValue(true)
    }

    /**
     * Converts the radian angle between dir and the +Y axis into degrees; with jME's angleBetween,
     * (0,1) gives 0 and (1,0) gives 90.
     */
    fun getPlayerRotationMapSpace(dir: Vector2f): Float {
        return dir.angleBetween(Vector2f(0f, 1f)) * 180 / FastMath.PI
    }

    //for collectibles

    var collectibleWeaponType: Pair<WeaponType, Int>? = null

    var weaponHasChanged = false

    fun setWeaponInventory(mapOfWeapon: Map<WeaponType, WeaponListItem>) {
        _currentWeaponInventory.postValue(mapOfWeapon.toMutableMap())
    }

    /**
     * Compares each stored item's own weaponType, not the map key, and returns false when the
     * inventory is null; return@forEach only ends that lambda call, so the loop still visits the
     * remaining entries while the result stays true.
     */
    fun checkIfWeaponInInventory(weaponType: WeaponType): Boolean {
        var exists = false
        _currentWeaponInventory.value?.forEach {
            if (it.value.weaponType == weaponType) {
                exists = true
                return@forEach
            }
        }
        return exists
    }

    /**
     * The map is edited in place without a post, so observers of currentWeaponInventory are not
     * called and only the field subjects report the change; a null inventory, for example before a
     * posted setWeaponInventory arrives, makes this do nothing.
     */
    fun addItemToInventory(weapon: WeaponListItem) {
        val mapInventory = _currentWeaponInventory.value
        mapInventory?.let {
            if (it.keys.contains(weapon.weaponType)) {
                val existingWeapon = it[weapon.weaponType]
                //the collected quantity is added to the existing magazine
                //instead of replacing it.

                updateAnyWeaponQuantity(existingWeapon!!.quantity + weapon.quantity,
                    weapon.weaponType)

            } else {
                it[weapon.weaponType] = weapon
                addInventoryField.subjectValue = weapon
                addInventoryField.weaponType = weapon.weaponType
                addInventoryField.notifyObservers()
            }
        }

    }

    /**
     * Returns on a null or empty inventory, and otherwise notifies even if the type was absent;
     * observers receive a null item and NONE, so they learn that a removal happened but not which
     * weapon.
     */
    fun removeItemFromInventory(weapon: WeaponType) {
        if (_currentWeaponInventory.value?.size == 0 || _currentWeaponInventory.value?.size == null) return
        _currentWeaponInventory.value?.remove(weapon)
        removeInventoryField.subjectValue = null
        removeInventoryField.weaponType = WeaponType.NONE
        removeInventoryField.notifyObservers()

    }

    /**
     * A type missing from the map changes nothing, but anyWeaponQuantityField still reports qty
     * for it.
     */
    fun updateAnyWeaponQuantity(qty: Int, weapon: WeaponType) {
        if (_currentWeaponInventory.value?.size == 0 || _currentWeaponInventory.value?.size == null) return

        _currentWeaponInventory.value?.get(weapon)?.quantity = qty
        anyWeaponQuantityField.subjectValue = qty
        anyWeaponQuantityField.weaponType = weapon
        anyWeaponQuantityField.notifyObservers()

        // The selected subject reads its value from currentWeapon, not from the map, so its
        // observers see currentWeapon's own quantity.
        if (currentWeapon?.weaponType == weapon) {
            selectedWeaponQuantityField.notifyObservers()
        }

    }

    /**
     * Selected-weapon observers are notified before the null check, so with no current weapon they
     * still fire and read 0.
     */
    fun updateCurrentWeaponQuantity(qty: Int) {
        currentWeapon?.quantity = qty
        selectedWeaponQuantityField.notifyObservers()

        if (currentWeapon == null) return

        if (_currentWeaponInventory.value?.size == 0 || _currentWeaponInventory.value?.size == null)
            return
        // Mirrors the new quantity into the inventory entry of the same type so both views agree.
        _currentWeaponInventory.value?.get(currentWeapon!!.weaponType)?.quantity = qty
        anyWeaponQuantityField.subjectValue = qty
        anyWeaponQuantityField.weaponType = currentWeapon!!.weaponType
        anyWeaponQuantityField.notifyObservers()

    }

    fun setArmourQuantity(qty: Int) {
        _currentArmourQuantity.postValue(qty)
    }

    /**
     * Does nothing while the value is null and has no lower bound, so 0 becomes -1; because
     * postValue applies later, a second call before delivery reads the same old value.
     */
    fun decrementArmourQuantity() {
        _currentArmourQuantity.value?.let {
            _currentArmourQuantity.postValue(_currentArmourQuantity.value!! - 1)
        }
    }

    fun incrementArmourQuantity() {
        _currentArmourQuantity.value?.let {
            _currentArmourQuantity.postValue(_currentArmourQuantity.value!! + 1)
        }
    }

    fun getPlayerRotationYFromAnalogDirection() {
    }

    //the value always reflects the quantity of the currently selected weapon
    val selectedWeaponQuantityField: FieldSubjects<Int> = object : FieldSubjects<Int> {
        override val listOfObservers = mutableListOf<FieldObserver<Int>>()
        override var subjectValue: Int = 0
            get() = currentWeapon?.quantity ?: 0
        override var weaponType: WeaponType = WeaponType.NONE
    }

    val anyWeaponQuantityField: FieldSubjects<Int> = object : FieldSubjects<Int> {
        override val listOfObservers = mutableListOf<FieldObserver<Int>>()
        override var subjectValue: Int = 0
        override var weaponType: WeaponType = WeaponType.NONE
    }

    /**
     * currentWeapon is still null when this initialiser runs, so subjectValue starts as null.
     */
    val addInventoryField: FieldSubjects<WeaponListItem?> = object : FieldSubjects<WeaponListItem?> {
        override val listOfObservers = mutableListOf<FieldObserver<WeaponListItem?>>()
        override var subjectValue: WeaponListItem? = currentWeapon
        override var weaponType: WeaponType = WeaponType.NONE
        // Besides the base clearing, resets the last announced item so no stale weapon stays
        // referenced.
        override fun clearObserver() {
            super.clearObserver()
            subjectValue = null
        }
    }

    val removeInventoryField: FieldSubjects<WeaponListItem?> = object : FieldSubjects<WeaponListItem?> {
        override val listOfObservers = mutableListOf<FieldObserver<WeaponListItem?>>()
        override var subjectValue: WeaponListItem? = currentWeapon
        override var weaponType: WeaponType = WeaponType.NONE
        override fun clearObserver() {
            super.clearObserver()
            subjectValue = null
        }
    }

    /**
     * The single entry carries the code 0.
     */
    enum class FIELDS(val field: Int) {
        QUANTITY(0)
    }

    /**
     * This subject has the same getter as selectedWeaponQuantityField but its own observer list,
     * so notifications sent through selectedWeaponQuantityField never reach observers registered
     * here; the star projection means callers must cast before use.
     */
    val FIELDSMAP: Map<FIELDS, FieldSubjects<*>> =
        mapOf(FIELDS.QUANTITY to object : FieldSubjects<Int> {
            override val listOfObservers = mutableListOf<FieldObserver<Int>>()
            override var subjectValue: Int = 0
                get() = currentWeapon?.quantity ?: 0
            override var weaponType: WeaponType = WeaponType.NONE
        })

    /**
     * Clears the four named subjects; the subject in FIELDSMAP keeps its observers.
     */
    fun clearFieldObservers() {
        selectedWeaponQuantityField.clearObserver()
        anyWeaponQuantityField.clearObserver()
        addInventoryField.clearObserver()
        removeInventoryField.clearObserver()
    }

    companion object {

        /**
         * Ignores modelClass and always builds a GameplayViewModel, so the unchecked cast fails
         * only where a different class was requested and used.
         */
        fun fetchViewModel(initialLoadedLevel: Int, subLevel: Int = 0): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return GameplayViewModel(initialLoadedLevel, subLevel) as T
                }
            }
        }

        val levelLoadingMessage = "Loading New Level..."

        /**
         * Reads the level from the gameplay activity's saved-state arguments and always starts at
         * sub-level 0.
         */
        @Suppress("UNCHECKED_CAST")
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            //It is strictly for gameplay activity
            override fun <T : ViewModel> create(
                modelClass: Class<T>,
                extras: CreationExtras
            ): T {
                // Get the SavedStateHandle from extras
                val savedStateHandle = extras.createSavedStateHandle()

                return GameplayViewModel(
                    GameplayActivityArgs.fromSavedStateHandle(savedStateHandle)
                        .LevelNumber, 0
                ) as T
            }
        }

        /**
         * Also read by every instance's textUpdateTimer initialiser, so changing it shifts that
         * starting value.
         */
        val textUpdateInterval = 0.25f
    }
}
