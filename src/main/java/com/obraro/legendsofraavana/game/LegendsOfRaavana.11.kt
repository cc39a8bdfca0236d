package com.obraro.legendsofraavana.game

import com.jme3.app.SimpleApplication
import com.jme3.math.Vector2f
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.util.TangentBinormalGenerator
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.KuberaNPC
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.YakshaGuardianNPC
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.NPC.NPCAbstract

class LegendsOfRaavana(private val gameplayViewModel: GameplayViewModel) : SimpleApplication() {

    private var currentLevelState: LevelAppStateAbstract? = null

    fun npcHelperForHealthAndAnimUpdateIfwithinZone(npcData: NPCAbstract, hitAnimToBePlayed: String) {
        // The Yaksha guardian is left untouched: no damage, no hit flag and no hit animation.
        if (npcData.holderNode.name == YakshaGuardianNPC.yakshaGuardianHolderNodeName) {
            return
        }
        // While isHitByPlayerOrNPC stays set, further hits deal no damage, so one hit cannot be
        // counted twice.
        if (npcData.npcGameState.currentHealth > 0f && !npcData.npcGameState.isHitByPlayerOrNPC) {
            val factorPlayerDamageNPCBossKubera: Float = 0.65f
            val factorPlayerDamageNPCGuards: Float = 0.35f
            val factorPlayerDamage = if (npcData.npcGameState.isBossOrGuardType() == LevelAppStateAbstract.BossAndGuardEnum.GUARD1 || npcData.npcGameState.isBossOrGuardType() == LevelAppStateAbstract.BossAndGuardEnum.GUARD2){
                factorPlayerDamageNPCGuards
            } else {
                factorPlayerDamageNPCBossKubera
            }
            // With damageInflictedOnHit 100, a guard takes 35 and any other target takes 65.
            val damage: Float =
                (playerCharacterControl.npcData.npcGameState.damageInflictedOnHit * factorPlayerDamage)
            // Damage to the player is routed through armour instead of being subtracted directly.
            if (npcData.holderNode.name != "playerHolder") {
                npcData.npcGameState.currentHealth -= damage
            } else {
                // Player's health update
                updateArmourHealthAndUIIfNeeded(damage)
            }
            // Update player and boss healths
            if (npcData.npcGameState.isBossOrGuardType() == LevelAppStateAbstract.BossAndGuardEnum.BOSS
                || npcData is KuberaNPC
                || npcData.holderNode.name == "playerHolder"){
                // UI health is pushed only when the level has a BOSS entry. Inside the inner run,
                // npcGameState is the boss's state, while npcData is still the hit target.
                currentLevelState?.bossAndGuardsControlMap?.run {
                    get(LevelAppStateAbstract.BossAndGuardEnum.BOSS)?.npcData?.run {
                        val playerGameState = playerCharacterControl.npcData.npcGameState
                        if (npcData is KuberaNPC){
                            // Percentages are truncated. Health 75 of 150 shows as 50, and health
                            // below zero shows as a negative value.
                            gameplayViewModel.setCurrentPlayerHealthScore(
                                (playerGameState.currentHealth * 100 / playerGameState.MAX_HEALTH).toInt(),
                                npcData.let { kubera -> (kubera.npcGameState.currentHealth * 100f / kubera.npcGameState.MAX_HEALTH).toInt() }
                            )
                        } else {
                            gameplayViewModel.setCurrentPlayerHealthScore(
                                ((playerGameState.currentHealth * 100 / playerGameState.MAX_HEALTH).toInt()),
                                npcGameState.let { gameState -> (gameState.currentHealth * 100f / gameState.MAX_HEALTH).toInt() }
                            )
                        }
                    }
                }
            }
        }
        // The flag and hit animation are set even when no damage was dealt, including for targets
        // already at zero health.
        npcData.npcGameState.isHitByPlayerOrNPC = true
        npcData.npcGameState.hitAnimToBePlayed = hitAnimToBePlayed
    }

    fun npcHelperForHealthAndAnimUpdateIfInBlastRadius(npcData: NPCAbstract,
                                                       hitAnimToBePlayed: String,
                                                       distanceFromEpicentre: Float) {
        val maxBlastRadiusDistance = 30f
        // Distance 0 gives 1, which the clamp below cuts to 0.5. At distance 15 the factor is 0.2
        // * (1 - 15/30) = 0.1. At about 22.5 and beyond, including past 30 where the formula turns
        // negative, the 0.05 floor applies.
        val factorForDamageByDistance = if (distanceFromEpicentre == 0f)
                1f
            else
                .2f * (1 - (distanceFromEpicentre / maxBlastRadiusDistance))
        val upperLimitOfNPCGuardDamageFactor = 0.5f
        val lowerLimitOfNPCGuardDamageFactor = 0.05f

        val factorForDamageNPCGuardWithinLimits = if (factorForDamageByDistance < lowerLimitOfNPCGuardDamageFactor)
                lowerLimitOfNPCGuardDamageFactor
            else if (factorForDamageByDistance > upperLimitOfNPCGuardDamageFactor)
                upperLimitOfNPCGuardDamageFactor
            else factorForDamageByDistance

        if (npcData.npcGameState.currentHealth > 0f && !npcData.npcGameState.isHitByPlayerOrNPC) {
            val npcBossDamageMultiplicationFactor: Float = 4f
            val npcGuardDamageMultiplicationFactor: Float = 2f

            val factorPlayerDamage = if (npcData.npcGameState.isBossOrGuardType() == LevelAppStateAbstract.BossAndGuardEnum.GUARD1 || npcData.npcGameState.isBossOrGuardType() == LevelAppStateAbstract.BossAndGuardEnum.GUARD2){
                npcGuardDamageMultiplicationFactor
            } else {
                npcBossDamageMultiplicationFactor
            }
            // With damageInflictedOnHit 100, a guard 15 units away takes 0.1 * 100 * 2 = 20, and a
            // boss at the epicentre takes 0.5 * 100 * 4 = 200.
            val damage: Float =
                (factorForDamageNPCGuardWithinLimits * playerCharacterControl.npcData.npcGameState.damageInflictedOnHit * factorPlayerDamage)
            if (npcData.holderNode.name != "playerHolder") {
                npcData.npcGameState.currentHealth -= damage
            } else {
                //player is to be affected by the blast
                //reduce health
                updateArmourHealthAndUIIfNeeded(damage)
            }
            if (npcData.npcGameState.isBossOrGuardType() == LevelAppStateAbstract.BossAndGuardEnum.BOSS
                || npcData is KuberaNPC
                || npcData.holderNode.name == "playerHolder"){
                currentLevelState?.bossAndGuardsControlMap?.run {
                    get(LevelAppStateAbstract.BossAndGuardEnum.BOSS)?.npcData?.run {
                        val playerGameState = playerCharacterControl.npcData.npcGameState
                        if (npcData is KuberaNPC){
                            gameplayViewModel.setCurrentPlayerHealthScore(
                                (playerGameState.currentHealth * 100 / playerGameState.MAX_HEALTH).toInt(),
                                npcData.let { kubera -> (kubera.npcGameState.currentHealth * 100f / kubera.npcGameState.MAX_HEALTH).toInt() }
                            )
                        } else {
                            gameplayViewModel.setCurrentPlayerHealthScore(
                                ((playerGameState.currentHealth * 100 / playerGameState.MAX_HEALTH).toInt()),
                                npcGameState.let { gameState -> (gameState.currentHealth * 100f / gameState.MAX_HEALTH).toInt() }
                            )
                        }
                    }
                }
            }
        }
        npcData.npcGameState.isHitByPlayerOrNPC = true
        npcData.npcGameState.hitAnimToBePlayed = hitAnimToBePlayed
    }

    fun updateArmourHealthAndUIIfNeeded(damageDelta: Float, multFactor: Float = 1f) {
        if (gameplayViewModel.isArmourDonned && gameplayViewModel.currentDonnedArmourHealth.value != null) {
            // multFactor scales only damage taken by armour. Unarmoured damage always goes
            // straight to the player's health at face value.
            updateArmourHealthHelper(damageDelta * multFactor)
        } else {
            playerCharacterControl.npcData.npcGameState.currentHealth -= damageDelta
        }
    }

    fun updateArmourHealthHelper(damageDelta: Float) {
        val playerArmourQuantity = gameplayViewModel.currentArmourQuantity.value ?: 0
        // Callers must first check that donned armour health is non-null; a null value throws
        // here.
        val playerArmourHealth = gameplayViewModel.currentDonnedArmourHealth.value!!
        val newHealthValue = (playerArmourHealth - damageDelta)
        if (newHealthValue > 0) {
            gameplayViewModel.currentDonnedArmourHealth.postValue(newHealthValue)
        } else {
            // each armour holds 500 health; the overflow gives the (non-positive) change in armour count
            val armourUsedUp = (newHealthValue / 500).toInt()
            if (armourUsedUp == 0) {
                // current armour used up, the remainder is taken from the next one
                gameplayViewModel.setArmourQuantity(playerArmourQuantity - 1)
                if (playerArmourQuantity > 1)
                    // still armour left
                    gameplayViewModel.currentDonnedArmourHealth.postValue(500 + newHealthValue)
                else
                    gameplayViewModel.currentDonnedArmourHealth.postValue(0f)
            } else {    // first armour and multiple armours will be used up
                // armourUsedUp is zero or negative here. With 3 armours and an overflow of -700, 2
                // remain at full health, and any damage beyond whole armours is not carried over.
                val newArmourQuantity = playerArmourQuantity + armourUsedUp
                if (newArmourQuantity > 0) {
                    gameplayViewModel.setArmourQuantity(newArmourQuantity)
                    // some armour left
                    gameplayViewModel.currentDonnedArmourHealth.postValue(500f)
                } else if ((gameplayViewModel.currentArmourQuantity.value ?: 0) != 0) {
                    // first armour is used up with no health left
                    gameplayViewModel.setArmourQuantity(0)
                    gameplayViewModel.currentDonnedArmourHealth.postValue(0f)   // 0 health
                }
            }
        }
    }

    fun weaponChangeUpdateHelper() {
        var weaponNodeFound: Node? = null
        // While shooting, the change is skipped entirely. The weapon-changed flag stays set, so
        // the change is still pending.
        if (!playerCharacterControl.npcData.npcGameState.isShootingInProgress) {
            // Change only if weapon is not being used
            if (playerCharacterControl.npcData.holderNode.children.isNotEmpty()) {
                //retrieve player's holder node
                val playerAttachedToHolderNode =
                    playerCharacterControl.npcData.holderNode.getChild(0) as Node
                // player's origin node, TODO: change this to spine node if needed
                var rightHandNode = playerAttachedToHolderNode.getChild(0) as Node //TODO: change this to spine node
                // The holder's child 0, that child's child 0, and its children 1 and 2 must all be
                // Nodes. Any other layout throws on the cast.
                var playerAttachedSlotNode =
                    rightHandNode.getChild(1) as Node //for bow
                var meleeWeaponSlotNode =
                    rightHandNode.getChild(2) as Node //for melee weapons
                val isBowTypeWeaponCurrently =  WeaponType.listOfBowTypeWeapons
                    .contains(gameplayViewModel.currentWeapon?.weaponType)
                if (isBowTypeWeaponCurrently) { // bow was selected currently
                    // show the bow node and detach other nodes if any
                    val bowNode = playerAttachedSlotNode.getChild(0) as Node
                    weaponNodeFound = bowNode
                    bowNode.cullHint = Spatial.CullHint.Never
                    // The melee slot is emptied, so only the bow is visible.
                    meleeWeaponSlotNode.detachAllChildren()
                } else {
                    //melee weapon selected currently, update the weapon
                    (playerAttachedSlotNode.getChild(0) as Node).cullHint = Spatial.CullHint.Always
                    gameplayViewModel.currentWeapon?.weaponType?.run {
                        val playerWeaponNodeFound1 = getWeaponNodeFromMap(this)
                        meleeWeaponSlotNode.detachAllChildren()
                        //put the weapon in the weapon slot
                        meleeWeaponSlotNode.attachChild(playerWeaponNodeFound1.first)
                        playerWeaponNodeFound1.first.localRotation = playerWeaponNodeFound1.second.rotation
                        playerWeaponNodeFound1.first.localTranslation = playerWeaponNodeFound1.second.translation
                        weaponNodeFound = playerWeaponNodeFound1.first
                    }
                }
                //player's current material and weapon update
                playerCharacterControl.npcData.currentWeaponDataAndEffect?.run {
            /***
             * here contains performed 3 operations.
             *   1. updating the player's current weapon string in currentWeaponData
             *   2. updating the player's particle attached node.
             *   3. loading the weapon material and setting it on weapon node.
             * **/
                    gameplayViewModel.currentWeapon?.weaponType?.run {
                        // A bow asset depends on the player's age. Melee assets come from the
                        // weapon type map and may be null.
                        val weaponAssetName =
                            if (isBowTypeWeaponCurrently){
                                if (playerCharacterControl.currentAge == "KingRaavana")
                                    "Models/Raavana/RaavanaKing/FancyBowRigged.j3o"
                                else
                                    "Models/Raavana/RaavanaYoung/SimpleRiggedBow.j3o"
                            } else
                                WeaponType.mapOfWeaponTypeToAssetName[this]   // loaded asset address for weapon fpr weapondataandeffects
                        val materialLoadedName =
                            if (playerCharacterControl.currentAge == "KingRaavana") {
                                // For the King, the bow uses a fixed material; every other case is
                                // looked up by asset name.
                                if (isBowTypeWeaponCurrently)
                                    "Materials/Generated/Raavana/RaavanaKing.j3m"
                                else
                                    mapOfWeaponAssetToMaterialName[weaponAssetName]
                            } else
                                mapOfWeaponAssetToMaterialName[weaponAssetName]

                        // If either name is missing, the material and nodes are left unchanged,
                        // but the emitter below is still reconfigured.
                        if (weaponAssetName != null && materialLoadedName != null) {
                            val playerWeaponMaterial = assetManager.loadMaterial(
                                materialLoadedName
                            )
                            updateWeaponMaterialAndNameForPlayerORNPC(
                                this, weaponAssetName, playerWeaponMaterial
                            ) // 1. operation
                            // nodes iteration and add textures
                            weaponNodeFound?.depthFirstTraversal { gNode ->
                                if (gNode is Geometry) {
                                    // Tangents are generated so normal-mapped materials can light
                                    // the weapon mesh.
                                    TangentBinormalGenerator.generate(gNode.mesh)
                                    gNode.material = weaponMaterial
                                }
                            }
                        }
                        weaponEffects?.run {
                            //2. operation
                            playerCharacterControl.npcData.reconfigureEmitter(
                                null,
                                this,
                                materialForEachVFXType
                            )
                        }
                    }
                }
                // Cleared only when the holder has children; otherwise the change is retried on a
                // later call.
                gameplayViewModel.setWeaponHasChanged(false)
            }
        }
    }

    fun loadTerrain(
        terrainAssetAddress: String,
        textureScaleX: Float = 1f,
        textureScaleY: Float = 1f,
        terrainMaterialAddress: String
    ): Node {
        // The terrain model's first child must be a Geometry, or the casts below throw.
        val terrainNode = assetManager.loadModel(terrainAssetAddress) as Node
        (terrainNode.getChild(0) as Geometry).mesh.scaleTextureCoordinates(
            Vector2f(
                textureScaleX,
                textureScaleY
            )
        )
        // Tangents depend on texture coordinates, so they are generated after the scaling above. A
        // scale of 4 repeats the texture four times across the mesh.
        TangentBinormalGenerator.generate((terrainNode.getChild(0) as Geometry).mesh)
        val terrainMaterial by lazy {
            assetManager.loadMaterial(terrainMaterialAddress)
        }
        terrainNode.material = terrainMaterial
        return terrainNode
    }
}
