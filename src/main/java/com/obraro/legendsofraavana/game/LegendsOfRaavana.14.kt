package com.obraro.legendsofraavana.game

import android.content.Context
import com.jme3.anim.AnimComposer
import com.jme3.app.SimpleApplication
import com.jme3.asset.ModelKey
import com.jme3.math.Quaternion
import com.jme3.math.Transform
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.PlayerHorseControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.ThrowableWeaponsAppState
import com.obraro.legendsofraavana.data.WeaponListItem
import com.obraro.legendsofraavana.game.AppControls.CameraControl
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

class LegendsOfRaavana() : SimpleApplication() {

    private val mapOfWeaponNodes = mutableMapOf<WeaponType, Pair<Node, Transform>>()

    fun getWeaponNodeFromMap(weaponType: WeaponType): Pair<Node, Transform> {
        // Nodes are loaded once per weapon type and cached, so every later call returns the same
        // node instance.
        if(mapOfWeaponNodes[weaponType] == null){
            // arrows are loaded with the asset of their bow
            val fileNameToLoadFromAssets =
                (if(WeaponType.isWeaponAnArrowType(weaponType)){
                    if(weaponType == WeaponType.SIMPLEARROW)
                        WeaponType.mapOfWeaponTypeToAssetName[WeaponType.SIMPLEBOW]
                    else
                        WeaponType.mapOfWeaponTypeToAssetName[WeaponType.FANCYBOW]
                }else{
                    WeaponType.mapOfWeaponTypeToAssetName[weaponType]
                }) ?: throw Exception("Weapon type not available")

            var weaponNodeTransform = WeaponType.mapOfWeaponTypeToTransforms[weaponType]
            // Types with no transform of their own fall back to this shared default.
            if(weaponNodeTransform == null){
                weaponNodeTransform = Transform().apply {
                    setRotation(Quaternion().fromAngles(-1.5707964f, -2.9662306f, 0f))
                    setTranslation(Vector3f(5.48e-5f, 0.11005111f, -1.447E-4f))
                }
            }
            mapOfWeaponNodes[weaponType] = Pair(assetManager.loadModel(fileNameToLoadFromAssets) as Node, weaponNodeTransform)
        }
        val pair = mapOfWeaponNodes[weaponType]!!
        return pair
    }

    private val gameplayViewModel: GameplayViewModel

    private var camControl: CameraControl? = null

    private var currentLevelState: LevelAppStateAbstract? = null

    private var playerMountControl: PlayerHorseControl? = null

    private var levelTransitionInProgress = false

    private val portalNode = Node()

    private var isGameOver = false

    fun updateAnimTimeHelper(tpf: Float, npcAnimComposer: AnimComposer, npcLayerName: String, bowAnimComposer: AnimComposer, speed: Float = 1f){
        // Time advances by tpf times speed, e.g. 0.016 at speed 2 adds 0.032; the bow then copies
        // the character layer's time to stay in step.
        playerCharacterControl.npcData.bowAttackAnimTime += tpf  * speed
        npcAnimComposer.setTime(npcLayerName, playerCharacterControl.npcData.bowAttackAnimTime.toDouble())
        bowAnimComposer.setTime(npcAnimComposer.getTime(npcLayerName))
    }

    fun resetAnimTimeHelper(time: Float = 0f, npcAnimComposer: AnimComposer, npcLayerName: String, bowAnimComposer: AnimComposer){
        playerCharacterControl.npcData.bowAttackAnimTime = time
        npcAnimComposer.setTime(npcLayerName, playerCharacterControl.npcData.bowAttackAnimTime.toDouble())
        bowAnimComposer.setTime(npcAnimComposer.getTime(npcLayerName))
    }

    private var androidContext: Context? = null

    fun onLevelCollectibleCollected(){
        // Null when there is no level state or collectible, and then the inventory is left
        // unchanged.
        gameplayViewModel.collectibleWeaponType = currentLevelState?.getCollectibleArrowObjectForLevel()
        GameHelper.levelsJsonConfig?.currentInventory?.let { currentInventory ->
            gameplayViewModel.collectibleWeaponType?.let { collectibleWeaponType ->
                if (currentInventory.containsKey(collectibleWeaponType.first)) {
                    GameHelper.levelsJsonConfig?.currentInventory?.let { currentInventory ->
                        currentInventory[collectibleWeaponType.first] = currentInventory[collectibleWeaponType.first]!! + collectibleWeaponType.second
                        // Existing stacks are capped at 10, so holding 8 and collecting 5 leaves
                        // 10; a new weapon is added below with its collected amount uncapped.
                        if(currentInventory[collectibleWeaponType.first]!! > 10) currentInventory[collectibleWeaponType.first] = 10
                        gameplayViewModel.updateAnyWeaponQuantity(
                            collectibleWeaponType.second,
                            collectibleWeaponType.first
                        )
                    }
                } else {
                    GameHelper.levelsJsonConfig?.currentInventory?.put(
                        collectibleWeaponType.first,
                        collectibleWeaponType.second
                    )

                    val drawable =
                        GameHelper.getDrawableFromWeaponType(collectibleWeaponType.first)

                    gameplayViewModel.addItemToInventory(
                        WeaponListItem(
                            collectibleWeaponType.first,
                            drawable,
                            collectibleWeaponType.second
                        )
                    )
                }
            }
        }
    }

    fun transitionToNextLevelOnComplete(currentLevel: Int, currentSubLevel: Int = 0){

        ambientNatureSound.volume = 1.5f

        var completedLevel = currentLevel
        var completedSubLevel = currentSubLevel

        val gameCompleted: Boolean

        // Levels outside 1 to 9 return here without recording or saving anything, though the
        // ambient volume above has already been changed.
        if(currentLevel < 1 || currentLevel >= 10) return

        GameHelper.levelsJsonConfig?.listOfLevelPassed?.let { completedLevels ->
            val level = if(completedLevel < 9) completedLevel else completedLevel + completedSubLevel
            if(!completedLevels.contains(level)) completedLevels.add(level)
        }

        if(completedLevel == 9){
            // Sub level 4 or higher counts as finishing the game rather than advancing.
            if(completedSubLevel < 4){
                // sub levels 0 to 3 move on to the next sub level
                GameHelper.levelsJsonConfig?.let { levelsJsonConfig ->
                    levelsJsonConfig.lastPassedLevel.set(9)
                    // The saved sub level only ever rises, so replaying an earlier sub level keeps
                    // later progress.
                    if(levelsJsonConfig.lastPassedSubLevel.get() < completedSubLevel){
                        levelsJsonConfig.lastPassedSubLevel.set(completedSubLevel)
                    }
                }
                completedSubLevel++
                gameCompleted = false
            }else{
                GameHelper.levelsJsonConfig?.let { levelsJsonConfig ->
                    levelsJsonConfig.lastPassedLevel.set(9)
                    levelsJsonConfig.lastPassedSubLevel.set(4)
                }
                gameCompleted = true
            }
        }else{
            GameHelper.levelsJsonConfig?.let { levelsJsonConfig ->
                if(levelsJsonConfig.lastPassedLevel.get() < completedLevel)
                    levelsJsonConfig.lastPassedLevel.set(completedLevel)
            }
            completedLevel++
            completedSubLevel = 0
            gameCompleted = false
        }

        GameHelper.levelsJsonConfig?.let { levelsJsonConfig ->
            levelsJsonConfig.currentLevel.set(completedLevel)
            levelsJsonConfig.currentSubLevel.set(completedSubLevel)
        }

        // On game completion no new level state is loaded; the view model is pinned at level 9 sub
        // level 4, health is refilled and the game is marked over.
        if(gameCompleted){
            portalNode.cullHint = Spatial.CullHint.Always
            currentLevelState?.portalTimer = 0f
            gameplayViewModel.setCurrentLevel(9, 4)
            levelTransitionInProgress = false
            gameplayViewModel.levelCompletedTransitionInProgress.postValue(false)
            val npcGameState = playerCharacterControl.npcData.npcGameState
            npcGameState.currentHealth = npcGameState.MAX_HEALTH
            gameplayViewModel.resetScoreForNextLevel()
            gameplayViewModel.setTextNotification("Game completed CONGRATS..")
            currentLevelState?.missionAccomplished = false
            currentLevelState?.missionFailed = false
            isGameOver = true
        }else{
            portalNode.cullHint = Spatial.CullHint.Always
            currentLevelState?.portalTimer = 0f
            // Called before the level state is swapped; its result decides later whether the mount
            // is warped to the new level's start.
            val updateMountOnLevelTransition = playerMountControl?.updateMountOnLevelTransition(completedLevel, completedSubLevel)

            // Entering level 5 or higher swaps the young model for the king model once; the age
            // check stops it repeating on later levels.
            if(completedLevel > 4){
                if(playerCharacterControl.npcData.currentAge == "YoungRaavana"){
                    // The player control stays disabled until the new model, material, weapon and
                    // camera are all in place.
                    playerCharacterControl.isEnabled = false
                    val holderNode = playerCharacterControl.npcData.holderNode //get holder node
                    holderNode.detachAllChildren()
                    // The cached model is reused when present; it is loaded from assets only on a
                    // cache miss.
                    var newPlayerNode = assetManager.getFromCache(ModelKey("Models/Raavana/RaavanaKing/RaavanaKing.j3o")) as Node?
                    if(newPlayerNode == null){
                        newPlayerNode = assetManager.loadModel("Models/Raavana/RaavanaKing/RaavanaKing.j3o") as Node
                    }

                    holderNode.attachChild(newPlayerNode)
                    playerCharacterControl.playerAge = "KingRaavana"
                    playerCharacterControl.npcData.commonNPCAndWeaponMaterial = playerCharacterControl.npcData.raavanaKingMaterial
                    playerCharacterControl.npcData.setNPCMaterial(
                        playerCharacterControl.npcData.commonNPCAndWeaponMaterial,
                        newPlayerNode,
                        false,
                        Vector2f.UNIT_XY,
                        null
                    )
                    playerCharacterControl.npcData.updateConfigOnAgeChange("KingRaavana")
                    weaponChangeUpdateHelper()
                    camControl?.let {
                        // The camera control is taken off and re-added to the holder node, then
                        // its position is reset for the new model.
                        it.removeCameraControl()
                        playerCharacterControl.npcData.holderNode.addControl(it)//add camera control to the new character
                        it.resetCameraPositionHelper()
                    }
                    if(WeaponType.listOfBowTypeWeapons.contains(gameplayViewModel.currentWeapon?.weaponType)){
                        playerCharacterControl.npcData.currentWeaponDataAndEffect?.updateWeaponMaterialAndNameForPlayerORNPC(
                            gameplayViewModel.currentWeapon?.weaponType!!,
                            "Models/Raavana/RaavanaKing/FancyBowRigged.j3o",
                            playerCharacterControl.npcData.raavanaKingMaterial
                        )
                    }
                    playerCharacterControl.isEnabled = true
                }
            }

            // The old state is detached before the next one is built, and the new one is attached
            // only after the mount has been placed.
            stateManager.detach(currentLevelState)
            currentLevelState = getState(completedLevel, completedSubLevel)
            currentLevelState?.initialPlayerPosition?.let { initialPlayerPosition ->
                gameplayViewModel.playerLocationLiveDataXY.postValue(Vector2f(initialPlayerPosition.x, initialPlayerPosition.z))
            }
            gameplayViewModel.setCurrentLevel(completedLevel, completedSubLevel)

            // A null result, when there is no mount control, is treated as false and skips the
            // warp.
            if(updateMountOnLevelTransition == true){
                currentLevelState?.let { levelAppStateAbstract ->
                    playerMountControl?.mountNPCAbstract?.let { playerHorseMount ->
                        playerHorseMount.mountWalkControl?.warp(levelAppStateAbstract.initialPlayerMountPosition)
                        playerHorseMount.mountWalkControl?.viewDirection =
                            levelAppStateAbstract.initialPlayerViewDirection
                    }
                }
            }

            currentLevelState?.let { levelState ->
                stateManager.attach(levelState)
            }

            (throwableWeaponAppState as ThrowableWeaponsAppState).levelChangeCleanup()
        }

        // Purchases overwrite the counts on every transition: armour to 999 and fire arrows to
        // 500000.
        if(GameHelper.checkIfArmourPurchased()){
            GameHelper.levelsJsonConfig?.currentBrahmaArmourInventory = 999
            gameplayViewModel.setArmourQuantity(999)
        }

        if(GameHelper.checkIfFireArrowPurchased()){
            GameHelper.levelsJsonConfig?.currentInventory?.let { currentInventory ->
                currentInventory[WeaponType.BowFireArrow] = 500000
            }

            gameplayViewModel.updateAnyWeaponQuantity(500000, WeaponType.BowFireArrow)
        }

        // Progress is saved only when an Android context has been set.
        androidContext?.let { context ->
            GameHelper.saveGameStateOnPause(context = context, "LevelConfiguration.txt")
        }
    }
}
