/*
 * Builds pools of ThrowableControl projectiles for characters and starts throws on pooled controls
 * that are not already in flight. Each player pool sits in mapOfCurrentPlayerThrowable as a list
 * keyed by WeaponType. initialize and createAndAttachPlayerThrowableIfDoesNotExist fill that list
 * through createThrowable, which picks the asset, throwable type, speed and VFX emitter from the
 * weapon currently selected in gameplayViewModel. The NPC factory methods build controls at a
 * fixed speed of 160 and return them without storing them. The throw methods look up a list by
 * weapon type and skip any control whose current throw is still in progress.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates

import com.jme3.anim.AnimComposer
import com.jme3.app.Application
import com.jme3.app.state.BaseAppState
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.ThrowableControl
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import com.obraro.legendsofraavana.game.NPC.PlayerCharacter

class ThrowableWeaponsAppState(): BaseAppState() {

    var playerStartThrow: Boolean = false

    override fun initialize(app: Application?) {
        // Reads the app through the base class property and casts it, so attaching this state to
        // any other Application type throws ClassCastException.
        val mainApp = application as LegendsOfRaavana
        val playerData = mainApp.playerCharacterControl
        val playerAnimControl = playerData.npcData.animControl
        val weaponType = mainApp.gameplayViewModel.currentWeapon?.weaponType
        if(weaponType != null) {
            // No throwable is built when no weapon is selected, and createThrowable can still
            // return null, in which case the map is left untouched.
            val throwable = createThrowable(mainApp, playerData.npcData as NPCAbstract)
            if (throwable != null) {
                // The first throwable for a weapon type creates its list. Later throwables are
                // added only below the size cap: at size 3 one is added to make 4, and at size 4
                // the new control is built but discarded.
                if(playerData.npcData.mapOfCurrentPlayerThrowable[weaponType] == null){
                    playerData.npcData.mapOfCurrentPlayerThrowable[weaponType] = mutableListOf()
                    playerData.npcData.mapOfCurrentPlayerThrowable[weaponType]!!.add(throwable)
                }
                else{
                    // At most four throwables are kept per weapon type
                    if(playerData.npcData.mapOfCurrentPlayerThrowable[weaponType]!!.size < 4){
                        playerData.npcData.mapOfCurrentPlayerThrowable[weaponType]!!.add(throwable)
                    }
                }
            }
        }
    }

    override fun cleanup(app: Application?) {
    }

    override fun onEnable() {
    }

    override fun onDisable() {
    }

    override fun update(tpf: Float) {
        super.update(tpf)
    }

    /**
     * Always uses the weapon selected in gameplayViewModel, not one held by npcData, and returns
     * null only when no weapon is selected.
     */
    fun createThrowable(
        mainApp: LegendsOfRaavana,
        npcData: NPCAbstract): ThrowableControl? {
        val currentWeaponType = mainApp.gameplayViewModel.currentWeapon?.weaponType
        var throwableControl: ThrowableControl? = null
        currentWeaponType?.let { weaponType ->
            val throwableType = ThrowableControl.ThrowableType.getThrowableTypeFromWeaponType(
                weaponType
            )
            // Players get an asset chosen by weapon type and the player's current age; any other
            // character gets the literal asset name "NPC".
            val assetName = if(npcData is PlayerCharacter){
                WeaponType.getAssetNameForThrowableControl(
                    weaponType = weaponType,
                    currentAge = mainApp.playerCharacterControl.currentAge
                )
            }
            else "NPC"
            val assetManager = mainApp.assetManager
            val throwableRootNode = mainApp.throwableRootNode
            // The player throws faster than NPCs, and faster still with bow type weapons
            var throwWeaponSpeed = 160f
            if(WeaponType.listOfBowTypeWeapons.contains(weaponType)){
                if(npcData is PlayerCharacter){
                    throwWeaponSpeed = 240f
                }
            }
            else if(npcData is PlayerCharacter){
                throwWeaponSpeed = 180f
            }
            val control = ThrowableControl(
                appMain = mainApp,
                assetName = assetName,
                npcData = npcData,
                assetManager,
                throwableRootNode,
                currentThrowableType = throwableType,
                currentSpeedFactor = throwWeaponSpeed
            )
            throwableControl = control
            // For weapons outside the bow list, VFXemitter is not assigned here and keeps whatever
            // value ThrowableControl gives it.
            if(WeaponType.listOfBowTypeWeapons.contains(weaponType)){
                // Only the special bow weapons carry the character's VFX emitter
                if(weaponType != WeaponType.SIMPLEARROW && weaponType != WeaponType.SIMPLEBOW && weaponType != WeaponType.FANCYARROW && weaponType != WeaponType.FANCYBOW){
                    control.VFXemitter = npcData.emitter
                }
                else control.VFXemitter = null
            }
        }
        return throwableControl
    }

    fun createAndAttachNPCThrowableIfDoesNotExist(
        mainApp: LegendsOfRaavana,
        npcData: NPCAbstract,
        weaponType: WeaponType
    ){
    }

    /**
     * Takes the asset name straight from mapOfWeaponTypeToAssetName, so a weapon type missing from
     * that map passes a null asset name. Speed is fixed at 160 and the optional alignment is
     * passed through.
     */
    fun createThrowableForNPC(
        weaponType: WeaponType,
        mainApp: LegendsOfRaavana,
        npcData: NPCAbstract,
        initialAlignment: Quaternion? = null
    ): ThrowableControl {
        val assetName = WeaponType.mapOfWeaponTypeToAssetName[weaponType]
        val throwableType = ThrowableControl.ThrowableType.getThrowableTypeFromWeaponType(
            weaponType
        )
        val assetManager = mainApp.assetManager
        val throwableRootNode = mainApp.throwableRootNode
        val throwWeaponSpeed = 160f
        val throwableControl = ThrowableControl(
            appMain = mainApp,
            assetName = assetName,
            npcData = npcData,
            assetManager = assetManager,
            throwableRootNode = throwableRootNode,
            currentThrowableType = throwableType,
            currentSpeedFactor = throwWeaponSpeed,
            initialThrowAlignment = initialAlignment
        )
        return throwableControl
    }

    /**
     * Builds a control with no asset and the DANDAARROWTHROW type, at the same fixed NPC speed of
     * 160.
     */
    fun createVFXThrowableTypeForNPC(
        mainApp: LegendsOfRaavana,
        npcData: NPCAbstract,
        initialAlignment: Quaternion? = null
    ): ThrowableControl{
        val assetManager = mainApp.assetManager
        val throwableRootNode = mainApp.throwableRootNode
        return ThrowableControl(
            appMain = mainApp,
            assetName = null,
            npcData = npcData,
            assetManager = assetManager,
            throwableRootNode = throwableRootNode,
            currentThrowableType = ThrowableControl.ThrowableType.DANDAARROWTHROW,
            currentSpeedFactor = 160f,
            initialThrowAlignment = initialAlignment
        )
    }

    fun createAndAttachPlayerThrowableIfDoesNotExist(
        mainApp: LegendsOfRaavana,
        animControl: AnimComposer,
        npcData: NPCAbstract,
        weaponType: WeaponType
    ){
        // The cast throws ClassCastException when npcData is not a PlayerCharacter. This path has
        // no size cap, so each call can grow the list past the four kept by initialize.
        if((npcData as PlayerCharacter).mapOfCurrentPlayerThrowable[weaponType] == null){
            npcData.mapOfCurrentPlayerThrowable[weaponType] = mutableListOf()
        }
        // If createThrowable returns null, a newly created list stays empty.
        createThrowable(mainApp = mainApp, npcData = npcData)
            .let { throwable ->
                if(throwable != null){
                    npcData.mapOfCurrentPlayerThrowable[weaponType]!!.add(throwable)
                }
        }
    }

    /**
     * Returns the first idle control in list order, or null when the weapon type has no list or
     * every control in it is busy.
     */
    fun getNonBusyThrowableIfExist(
        playerThrowableMap: Map<WeaponType,List<ThrowableControl>>,
        weaponType: WeaponType
    ): ThrowableControl? {
        val throwablesListForGivenWeapon = playerThrowableMap[weaponType]
        throwablesListForGivenWeapon?.forEach { throwableControl ->
            if(!throwableControl.isCurrentThrowInProgress()){
                return throwableControl
            }
        }
        return null
    }

    fun throwWeaponForNPC(
        weaponType: WeaponType,
        launchPosition: Vector3f,
        targetPos: Vector3f? = null,
        dir: Vector3f,
    ){
    }

    fun throwWeaponWithGivenThrowableForPlayer(
        throwableControl: ThrowableControl,
        weaponType: WeaponType,
        launchPosition: Vector3f,
        targetPos: Vector3f? = null,
        dir: Vector3f,
        isVFXNeeded: Boolean,
        npcData: NPCAbstract
    ){
        // A busy control is silently skipped, so calling this during a throw has no effect.
        if(!throwableControl.isCurrentThrowInProgress()){
            throwableControl.startThrow(
                throwLaunchPos = launchPosition,
                throwTargetPos = targetPos,
                throwDirection = dir,
                isVFXNeeded = isVFXNeeded,
                npcData = npcData
            )
        }
    }

    fun throwWeaponForPlayer(
        playerThrowableMap: Map<WeaponType,List<ThrowableControl>>,
        weaponType: WeaponType,
        launchPosition: Vector3f,
        targetPos: Vector3f? = null,
        dir: Vector3f,
        isVFXNeeded: Boolean,
        npcData: NPCAbstract
    ){
        val throwList = playerThrowableMap[weaponType]
        // Every idle control in the list is started, not just the first. For example, three idle
        // arrows all launch from the same position in the same direction.
        throwList?.forEach { throwable ->
            if (!throwable.isCurrentThrowInProgress()) {
                throwable.startThrow(
                    throwLaunchPos = launchPosition,
                    throwTargetPos = targetPos,
                    throwDirection = dir,
                    isVFXNeeded = isVFXNeeded,
                    npcData = npcData
                )
            }
        }
    }

    fun levelChangeCleanup(){

    }
}
