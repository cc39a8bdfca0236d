/*
 * Puts a level back to its starting state after the player dies, as a Runnable whose run() does
 * all the work. The player is warped to the level's start position and polygon group, and its
 * health, death flag, score and Stand animation are reset. Ordinary NPCs get fresh random markers,
 * and boss and guard NPCs get markers picked by level type. Mounts are re-enabled and reset, the
 * player is placed at the start again, and levelIsRestarting is cleared while initializationDone
 * is set. When appMain.currentLevelState is null, only the player's state, the ViewModel flags and
 * the animation are reset.
 */
package com.obraro.legendsofraavana.game.NPC

import com.jme3.math.Vector3f
import com.jme3.scene.Spatial
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.walkDirection
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.IndraLokAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.KailashaAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.Mounts.MountStateInterface
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.YakshaKingdomAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.YamaLokAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.BossAndGuardNPCAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.LegendsOfRaavana

class RestartLevelOnPlayerDeadRunnable (private val appMain: LegendsOfRaavana,
                                        private val character: PlayerCharacter
): Runnable {
    /**
     * Order matters: the player's polygon group is reset before the NPC markers are fetched,
     * because the fetch reads polygonCheckContainer.currentPolyGroup.
     */
    override fun run() {
        val currentLevelState = appMain.currentLevelState
        //Reset initial location
        if(currentLevelState != null) {
            //Restart the level and move the player back to its initial location.
            currentLevelState.restartLevel()
            // Warp moves the character control to the start position directly, without walking
            // there, and the view direction is then set to face the level's initial direction.
            character.walkControl.warp(currentLevelState.initialPlayerPosition)
            character.walkControl.setViewDirection(currentLevelState.initialPlayerViewDirection)
            //Reset  player's polygroup as well
            character.npcGameState.currentPolyGroup = currentLevelState.initialPlayerPolyGroup
            // Keeps the shared polygon check container on the same group as the player, so the
            // later marker fetch is based on the starting area and not the area where the player
            // died.
            currentLevelState.polygonCheckContainer.currentPolyGroup.set(
                character.npcGameState.currentPolyGroup
            )
        }

        //Change live data so that isDead variable in ViewModel is not set
        appMain.gameplayViewModel.isPlayerDeadLiveData.postValue(false)
        var npcGameState = character.npcGameState
        // reset() runs first, and health and isDead are set after it, so those two values are
        // always the ones left in place, whatever reset() assigns.
        npcGameState.reset()

        //Also reset the npcGameState variables
        npcGameState.currentHealth = npcGameState.MAX_HEALTH
        npcGameState.isDead = false

        // Score is reset on every death, so the level's score starts again from zero progress.
        appMain.gameplayViewModel.resetScoreForNextLevel()

        //Set the anim control back to default state, i.e. Stand
        val animControl = character.animControl
        // Both body layers are set to Stand, rewound to time 0 and given speed 1.0, so neither
        // layer keeps a paused or sped-up clip from the death.
        animControl.setCurrentAction("Stand",LegendsOfRaavana.upperBodyLayerName)
        animControl.setCurrentAction("Stand",LegendsOfRaavana.lowerBodyLayerName)
        animControl.setTime(LegendsOfRaavana.upperBodyLayerName, 0.0)
        animControl.setTime(LegendsOfRaavana.lowerBodyLayerName, 0.0)
        animControl.getCurrentAction(LegendsOfRaavana.upperBodyLayerName).speed = 1.0
        animControl.getCurrentAction(LegendsOfRaavana.lowerBodyLayerName).speed = 1.0

        //reset the rotation of spine bone in case previously the bow was in mid rotation
        character.resetSpineBoneRotation()

        //Set the npc states to initial state and warp to new locations.
        appMain.currentLevelState?.let { currentLevelState ->
            val maxNPCForLevel = if (currentLevelState.npcControlsList.size > currentLevelState.MAX_NPC_FOR_LEVEL) {
                // Asks for at least as many markers as there are NPC controls, because the loop
                // below indexes markersForRestart by control position; e.g. 5 controls with
                // MAX_NPC_FOR_LEVEL 3 asks for 5, while 2 controls with a maximum of 4 asks for 4.
                currentLevelState.npcControlsList.size
            } else {
                currentLevelState.MAX_NPC_FOR_LEVEL
            }

            // Markers are drawn for the polygon group set above, using the map from polygons to
            // NPC indices.
            val markersForRestart = currentLevelState.fetchListOfRandomMarkerForCurrentGroup(
                currentLevelState.polygonCheckContainer.mapOfPolygonsToNpcIndices,
                maxNPCForLevel,
                currentLevelState.polygonCheckContainer.currentPolyGroup.get()
            )
            currentLevelState.npcControlsList.forEachIndexed { index, npcControl ->
                npcControl.npcData.npcGameState.reset()
                // Clearing the throw flag lets the NPC throw again after the restart.
                npcControl.npcData.npcThrowHasBeenCalled = false
                npcControl.npcData.npcGameState.currentHealth =
                    npcControl.npcData.npcGameState.MAX_HEALTH
                npcControl.npcData.npcGameState.currentMarker = markersForRestart[index]
                npcControl.npcData.npcGameState.currentMarkerPos =
                    currentLevelState.pathFindingMapsContainer.markersMap[npcControl.npcData.npcGameState.currentMarker]
                // With no next marker, path following starts over from the newly assigned current
                // marker.
                npcControl.npcData.npcGameState.nextMarker = null
                npcControl.npcData.npcGameState.nextMarkerPos = null
                // The control and its walk control are enabled before the warp, so a disabled NPC
                // from the last run is active again at its new marker.
                npcControl.isEnabled = true
                npcControl.npcData.walkControl.isEnabled = true
                npcControl.npcData.walkControl.warp(npcControl.npcData.npcGameState.currentMarkerPos)
            }

            //Random boss marker, used as the start position of the boss (and of guards on most levels)
            val bossCurrentMarker = currentLevelState.pathFindingMapsContainer.bossMarkersList.random()
            // One boss marker is chosen per restart and shared by every entry that uses it; the !!
            // throws if that marker is missing from markersMap.
            val bossCurrentMarkerPos = currentLevelState.pathFindingMapsContainer.markersMap[bossCurrentMarker]!!
            // Each level type places its bosses and guards by its own rule, and all entries reset
            // health and clear the next marker.
            currentLevelState.bossAndGuardsControlMap.forEach { (bgKey, bgControl) ->
                bgControl.npcData.npcThrowHasBeenCalled = false
                bgControl.npcData.npcGameState.reset()
                // In the Yaksha kingdom, GUARD1 takes guardian marker 0 and any other non-boss key
                // takes marker 1, while the boss takes the shared boss marker.
                if(currentLevelState is YakshaKingdomAppState){
                    if (bgKey != LevelAppStateAbstract.BossAndGuardEnum.BOSS) {
                        bgControl.npcData.npcGameState.currentMarker =
                            if (bgKey == LevelAppStateAbstract.BossAndGuardEnum.GUARD1) {
                                currentLevelState.YakshaGuardianinitialPositionMarker[0]
                            } else {
                                currentLevelState.YakshaGuardianinitialPositionMarker[1]
                            }
                        bgControl.npcData.npcGameState.currentMarkerPos =
                            currentLevelState.pathFindingMapsContainer.markersMap[bgControl.npcData.npcGameState.currentMarker]
                    } else {
                        bgControl.npcData.npcGameState.currentMarker = bossCurrentMarker
                        bgControl.npcData.npcGameState.currentMarkerPos = bossCurrentMarkerPos
                    }
                    bgControl.npcData.npcGameState.currentHealth = bgControl.npcData.npcGameState.MAX_HEALTH
                    bgControl.npcData.npcGameState.nextMarker = null
                    bgControl.npcData.npcGameState.nextMarkerPos = null
                }
                else if(currentLevelState is IndraLokAppState){
                    // In IndraLok, every entry draws its own random marker from the Surya Deva
                    // list and records it as initialMarkerAtStart; no other branch sets that
                    // field.
                    bgControl.npcData.npcGameState.currentHealth =
                        bgControl.npcData.npcGameState.MAX_HEALTH
                    bgControl.npcData.npcGameState.currentMarker =
                        currentLevelState.suryaDevaInitializeMarkersList.random()
                    bgControl.npcData.npcGameState.currentMarkerPos =
                        currentLevelState.pathFindingMapsContainer.markersMap[bgControl.npcData.npcGameState.currentMarker]
                    bgControl.npcData.npcGameState.initialMarkerAtStart = bgControl.npcData.npcGameState.currentMarker
                    bgControl.npcData.npcGameState.nextMarker = null
                    bgControl.npcData.npcGameState.nextMarkerPos = null
                }
                else if(currentLevelState is KailashaAppState){
                    // In Kailasha, GUARD2 starts at a random key of the Kubera stroll path, and
                    // every other entry shares the boss marker.
                    if (bgKey == LevelAppStateAbstract.BossAndGuardEnum.GUARD2) {
                        bgControl.npcData.npcGameState.currentMarker   = currentLevelState.kuberaStrollPath.keys.random()
                        bgControl.npcData.npcGameState.currentMarkerPos = currentLevelState.pathFindingMapsContainer.markersMap[bgControl.npcData.npcGameState.currentMarker]
                    }else{
                        bgControl.npcData.npcGameState.currentMarker = bossCurrentMarker
                        bgControl.npcData.npcGameState.currentMarkerPos = bossCurrentMarkerPos
                    }
                    bgControl.npcData.npcGameState.currentHealth = bgControl.npcData.npcGameState.MAX_HEALTH
                    bgControl.npcData.npcGameState.nextMarker = null
                    bgControl.npcData.npcGameState.nextMarkerPos = null
                }
                else{
                    // On any other level, all bosses and guards share the one boss marker.
                    bgControl.npcData.npcGameState.currentHealth =
                        bgControl.npcData.npcGameState.MAX_HEALTH
                    bgControl.npcData.npcGameState.currentMarker = bossCurrentMarker
                    bgControl.npcData.npcGameState.currentMarkerPos = bossCurrentMarkerPos
                    bgControl.npcData.npcGameState.nextMarker = null
                    bgControl.npcData.npcGameState.nextMarkerPos = null
                }


                //reinitialize objects for boss
                if (bgKey == LevelAppStateAbstract.BossAndGuardEnum.BOSS) {
                    // The boss's two traversal stacks are cleared and seeded with the start
                    // marker, so any backtracking begins from the restart position.
                    val bossNPC = bgControl.npcData as BossAndGuardNPCAbstract
                    bossNPC.stackOfTraversedPathMarkers.clear()
                    bossNPC.stackOfTraversedPathMarkers.addLast(bossCurrentMarker)
                    bossNPC.stackOfFirstGuardTraversedMarkers.clear()
                    bossNPC.stackOfFirstGuardTraversedMarkers.addLast(bossCurrentMarker)
                }

                // The control and any mount control attached to it are enabled again.
                bgControl.isEnabled = true
                //check if mountControl is valid.
                bgControl.mountControl?.let {
                    it.isEnabled = true
                }
                //Also enable the Boss/Guard Mount Controls
                if (currentLevelState is MountStateInterface) {
                    // On levels with mounts, the boss uses the level's boss mount control, and
                    // guards look up their own mount control by key; each one found is enabled and
                    // reset with its rider's control.
                    if (bgKey == LevelAppStateAbstract.BossAndGuardEnum.BOSS) {
                        currentLevelState.bossMountControl?.let {
                            it.isEnabled = true
                            it.mountNPCAbstract.resetOnRestartLevel(it.npcControl)
                        }
                    } else {
                        val guardControl = currentLevelState.guardMountControlMap[bgKey]
                        guardControl?.let {
                            it.isEnabled = true
                            it.mountNPCAbstract.resetOnRestartLevel(it.npcControl)
                        }
                    }
                }

                // Only unmounted NPCs are warped here; for mounted ones, placement is left to the
                // mount reset above.
                if (!(bgControl.npcData.npcGameState).isMounted) {
                    bgControl.npcData.walkControl.isEnabled = true
                    bgControl.npcData.walkControl.walkDirection = Vector3f(0f, 0f, 0f)
                    // The boss is placed exactly on its marker, and its walk direction is zeroed
                    // so it does not keep drifting.
                    if (bgKey == LevelAppStateAbstract.BossAndGuardEnum.BOSS) {
                        bgControl.npcData.walkControl.warp(bgControl.npcData.npcGameState.currentMarkerPos)
                    } else {
                        //to avoid complete overlap between 2 guards
                        val delta: Float = if (java.util.Random().nextBoolean()) {
                            0.25f
                        } else {
                            -0.25f
                        }
                        // Guards are shifted 0.25 along x in a random direction; e.g. a marker at
                        // (10, 0, 5) gives (10.25, 0, 5) or (9.75, 0, 5). Vector3f.add returns a
                        // new vector, so the stored marker position is unchanged.
                        bgControl.npcData.walkControl.warp(bgControl.npcData.npcGameState.currentMarkerPos!!.add(delta, 0f, 0f))
                    }
                }

            }//bossandGuards.forEach ends here

            // The mount button flag is posted as false only when it is currently true, which
            // avoids a needless LiveData update.
            if (this.character.gameplayViewModel.mountButtonAvailableLiveData.value == true) {
                this.character.gameplayViewModel.mountButtonAvailableLiveData.postValue(false)
            }
            character.gameplayViewModel.requestToMount = false//Also reset this bool
            //reset player mount control
            appMain.playerMountControl?.let {
                // The player's mount control and its walk control, if there is one, are re-enabled
                // before the mount is reset.
                it.isEnabled = true
                it.mountNPCAbstract.mountWalkControl?.let {mountWalkControl ->
                    mountWalkControl.isEnabled = true
                }
            }
            appMain.playerMountControl?.let {
                // The mount is reset with the player's character control as its rider.
                it.mountNPCAbstract?.resetOnRestartLevel(appMain.playerCharacterControl)
            }
            //I also need to manually reconfigure the spatials too
            appMain.collectibleShellNode.cullHint = Spatial.CullHint.Always
            //Also set the Spatial Transform of playerCharacter
            appMain.playerCharacterControl.npcData.walkControl.warp(currentLevelState.initialPlayerPosition)
            // The player control is warped and turned again here, and the holder node is moved to
            // the start position too, so the scene node matches the physics position.
            appMain.playerCharacterControl.npcData.walkControl.setViewDirection(
                currentLevelState.initialPlayerViewDirection
            )
            appMain.playerCharacterControl.npcData.holderNode.setLocalTranslation(currentLevelState.initialPlayerPosition)

            // After the YamaLok lava check is cleared, the restart clears levelIsRestarting and
            // sets initializationDone, marking the level as ready again.
            if (currentLevelState is YamaLokAppState) {
                currentLevelState.lavaPolyCheckInProgress = false
            }
            //Set level Is restarting to false;
            currentLevelState.levelIsRestarting = false
            //Set initDone to true.
            currentLevelState.initializationDone = true
        }
    }
}
