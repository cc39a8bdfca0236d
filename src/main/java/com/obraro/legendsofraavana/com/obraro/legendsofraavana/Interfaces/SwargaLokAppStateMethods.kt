/*
 * These are level helpers for a level app state. One kills the player when they fall fast below a
 * given height. The other, run each frame, shows and pulses the exit portal once a given NPC is
 * dead, marks the level's mission accomplished when the player reaches the portal, and sets or
 * clears the on-screen notification. The portal state is kept on the level (portalTimer,
 * isMissionAccomplished) and on the application's portal and shell nodes.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces

import com.jme3.math.FastMath
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.scene.Spatial
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.SwargaEntryAppState
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlin.math.sin

interface SwargaLokAppStateMethods {
    /**
     * All four conditions must hold. The health > 0 test applies the kill only once, because
     * health is set to 0 here.
     */
    fun checkIfDeadDueToFallOff(
        initializationDone: Boolean,
        application: LegendsOfRaavana,
        yBoundToTest: Float,
        fallVelocityLimit: Float
    ) {
        // Test to see if player has somehow fallen down off the map, kill
        if ((initializationDone &&
            // Test if player fall velocity has exceeded threshold
                    application.playerCharacterControl.npcData.walkControl.velocity.length() > fallVelocityLimit
                    &&
                    application.playerCharacterControl.npcData.holderNode.worldTranslation.y < yBoundToTest
                    &&
                    application.playerCharacterControl.npcData.npcGameState.currentHealth > 0)
        ) {
            application.playerCharacterControl.npcData.npcGameState.currentHealth = 0.0f
            application.playerCharacterControl.npcData.npcGameState.isHitByPlayerOrNPC =
                true  // Set state to trigger death
        }
    }

    fun portalLevelTransitionManagement(
        application: LegendsOfRaavana?,
        currentLevelAppStateAbstract: LevelAppStateAbstract,
        tpf: Float,
        npcControlAbstract: NpcControlAbstract?
    ) {
        // Nothing happens once the mission is accomplished, during a level transition, or when
        // there is no NPC to watch.
        if (application != null && !currentLevelAppStateAbstract.isMissionAccomplished &&
            !application.levelTransitionInProgress &&
            npcControlAbstract != null) {
            // When the NPC is dead, the portal is shown, the collectible shell is hidden, and the
            // portal is placed at the level's position, or at the origin when the level has none.
            if (npcControlAbstract.npcData.npcGameState.isDead) {
                application?.portalNode?.cullHint = Spatial.CullHint.Dynamic
                application.collectibleShellNode.cullHint = Spatial.CullHint.Always

                application.portalNode.setLocalTranslation(
                    currentLevelAppStateAbstract
                        .portalPositionForLevelIfAny ?: Vector3f.ZERO
                )

                // The timer wraps after 4π, one full period of sin(timer * 0.5), so the pulse
                // continues without a jump.
                if (currentLevelAppStateAbstract.portalTimer > 4 * FastMath.PI) {
                    currentLevelAppStateAbstract.portalTimer = 0f
                }
                else {
                    currentLevelAppStateAbstract.portalTimer = (currentLevelAppStateAbstract.portalTimer + tpf)
                }

                // The X/Y scale swings between 1.5 and 2.5, while Z, in the opposite phase, swings
                // between 2 and 502. Example: a timer of π gives X/Y 2.5 and Z 2.
                val animSpeedResult = (2f + 0.5f * sin(currentLevelAppStateAbstract.portalTimer * 0.5f))
                val thickScaleResult = (2f + 250f * (1 + sin(currentLevelAppStateAbstract.portalTimer * 0.5f + FastMath.PI)))

                application.portalNode.setLocalScale(
                    Vector3f(
                        animSpeedResult,
                        animSpeedResult,
                       thickScaleResult
                    )
                )

                // Mission is accomplished once the player reaches the portal in the XZ plane
                val playerPosConsideredInXZPlane = Vector2f(
                    application.playerCharacterControl.npcData.holderNode.localTranslation.x,
                    application.playerCharacterControl.npcData.holderNode.localTranslation.z
                )
                val portalPosInXZPlane = Vector2f(
                    application.portalNode.worldTranslation.x,
                    application.portalNode.worldTranslation.z
                )

                // The reach radius grows with the pulse, from 8.25 to 13.75 units. Only the XZ
                // distance counts, comparing the player's local translation with the portal's
                // world translation.
                if (playerPosConsideredInXZPlane.distance(portalPosInXZPlane) <= (animSpeedResult * 5.5f)) {
                    currentLevelAppStateAbstract.isMissionAccomplished = true
                }

                // The notification is only set while it is empty, so it is not rewritten each
                // frame. Its text depends on whether the level is the Swarga entry level.
                if(application.gameplayViewModel.textNotification.value == ""){
                    if(currentLevelAppStateAbstract is SwargaEntryAppState){
                        application.gameplayViewModel.setTextNotification("Mission Complete Enter Blue Portal \nto move to next level")
                    }
                    else {
                        application.gameplayViewModel.setTextNotification("Mission Complete Enter Blue Portal \n near throne to move to next level")
                    }
                }
            } else {
                // While the NPC is alive, the portal and shell stay hidden, and any leftover
                // notification is cleared once the renderer is loaded.
                if (application.collectibleShellNode.cullHint == Spatial.CullHint.Dynamic) {
                    application.collectibleShellNode.cullHint = Spatial.CullHint.Always
                }
                if (application.portalNode.cullHint == Spatial.CullHint.Dynamic) {
                    application?.portalNode?.cullHint = Spatial.CullHint.Always
                }
                if(application?.isRendererLoaded == true && application.gameplayViewModel.textNotification.value != ""){
                    application.gameplayViewModel.setTextNotification("")
                }
            }
        }
    }
}
