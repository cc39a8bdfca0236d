package com.obraro.legendsofraavana.game

import com.jme3.anim.AnimComposer
import com.jme3.app.SimpleApplication
import com.jme3.audio.AudioSource
import com.jme3.effect.ParticleEmitter
import com.jme3.math.Vector3f
import com.obraro.legendsofraavana.Interfaces.TouchHandlerLevelWiseInterface
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.YakshaGuardianNPC
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerHorseMountTouchHandler
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerNPCTouchHandler
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/*
 * Mace shooting logic: starts and runs the upper and lower body shoot animations,
 * triggers hits on nearby NPCs, drives the shockwave effect and resets the shoot state.
 */
class LegendsOfRaavana: SimpleApplication()  {


    companion object{

        private var shockwaveEmitter: ParticleEmitter? = null

        private val lowerBodyLayerName:String
        private val upperBodyLayerName:String

    }

    private var currentLevelState: LevelAppStateAbstract?=null

    private var currentTouchHandler:TouchHandlerLevelWiseInterface?=null

    private val gameplayViewModel: GameplayViewModel

    private val collisionDetectionScope: CoroutineScope





    //#################################
    //        MACE SHOOT
    //#################################

    fun maceShootHelper(
        weaponType:WeaponType,
        npcAbstract: NPCAbstract,
        animComposer: AnimComposer,
        tpf: Float
    ) {

        // Shooting is handled only while the player NPC handler or the horse mount handler is
        // active.
        if(currentTouchHandler!=null && (currentTouchHandler is PlayerNPCTouchHandler || currentTouchHandler is PlayerHorseMountTouchHandler)){

            // A new shoot starts only when a shoot type is requested and none is already running.
            // Otherwise the running one is continued in the else branch.
            if (gameplayViewModel.shootType != ShootType.NONE && !playerCharacterControl.npcData.npcGameState.isShootingInProgress) {

                if(playerFootStepSound.status!=AudioSource.Status.Stopped){
                    playerFootStepSound.stop()
                }

                // Any hit animation is interrupted first so the shoot animation can take over.
                playerCharacterControl.npcData.interruptHitAnimToShoot(this)

                playerCharacterControl.npcData.npcGameState.isShootingInProgress =
                    true // Start shoot animation

                        // Global speed stays at 0 for the whole shoot, so the composer does not
                        // advance on its own. Time is stepped by hand with tpf below, and speed is
                        // set back to 1 only when the shoot ends.
                        animComposer.setGlobalSpeed(0f)


                when (gameplayViewModel.shootType) {

                    ShootType.SimpleShoot -> {



                        // The hit check and sound run only when the upper layer is not already
                        // playing this action.
                        if (animComposer.getCurrentAction(upperBodyLayerName) != animComposer.action("LeftRightAttack")) {
                            // Set to shoot animation
                            animComposer.setCurrentAction("LeftRightAttack", upperBodyLayerName)
                            // While mounted, the lower body keeps the mount pose and only the
                            // upper body attacks.
                            if(npcAbstract.npcGameState.isMounted){
                                animComposer.setCurrentAction("mount", lowerBodyLayerName)
                            }
                            else{
                                animComposer.setCurrentAction("LeftRightAttack", lowerBodyLayerName)
                            }

                            var enemyHit = false
                            val allEnemyNPC = currentLevelState?.npcControlsList
                            allEnemyNPC?.let {
                                // Only the first enemy found in the hit zone takes damage from a
                                // swing.
                                for (nca in it) {
                                    if (playerCharacterControl.npcData.checkIfNPCWithinLRHitZone(nca.npcData, camera)
                                    ) {

                                        npcHelperForHealthAndAnimUpdateIfwithinZone(
                                            nca.npcData,
                                            "HitLeftRightStab"
                                        )
                                        enemyHit = true
                                        break
                                    }
                                }
                            }
                            // A hit on a common enemy skips the bosses and guards
                            if (!enemyHit) {
                                currentLevelState?.let {


                                    val allBossNPC = it.bossAndGuardsControlMap
                                    allBossNPC?.let {
                                        for ((_, nca) in it.entries) {
                                            // The Yaksha guardian and the Kailasha Nandi holder
                                            // nodes never take left-right hits.
                                            if (playerCharacterControl.npcData.checkIfNPCWithinLRHitZone(
                                                    nca.npcData,
                                                    camera
                                                )
                                                && nca.npcData.holderNode.name != YakshaGuardianNPC.yakshaGuardianHolderNodeName && nca.npcData.holderNode.name != "KailashaNandiHolderNode"
                                            ) {

                                                npcHelperForHealthAndAnimUpdateIfwithinZone(
                                                    nca.npcData,
                                                    "HitLeftRightStab"
                                                )
                                                break
                                            }
                                        }
                                    }
                                }
                            }

                            if(raavanaLeftRightSwooshSound.status !=AudioSource.Status.Playing){
                                raavanaLeftRightSwooshSound.play()
                            }


                        }


                    }

                    ShootType.VFXShoot -> {

                        if (animComposer.getCurrentAction(upperBodyLayerName) != animComposer.action("ThrowAttack")) {
                            // Set to shoot animation
                            animComposer.setCurrentAction("ThrowAttack", upperBodyLayerName)
                            if(npcAbstract.npcGameState.isMounted){
                                animComposer.setCurrentAction("mount", lowerBodyLayerName)
                            }
                            else{
                                animComposer.setCurrentAction("ThrowAttack", lowerBodyLayerName)
                            }

                            if(throwSound.status!=AudioSource.Status.Playing){
                                throwSound.play()
                            }
                        }
                    }
                    ShootType.ShockwaveSpecialShoot -> {

                        if (animComposer.getCurrentAction(upperBodyLayerName) != animComposer.action("ShockwaveAttack")) {
                            // Set to shoot animation
                            animComposer.setCurrentAction("ShockwaveAttack", upperBodyLayerName)
                            if(npcAbstract.npcGameState.isMounted){
                                animComposer.setCurrentAction("mount", lowerBodyLayerName)
                            }
                            else{
                                animComposer.setCurrentAction("ShockwaveAttack", lowerBodyLayerName)
                            }
                            if(raavanaShockwaveSound.status!=AudioSource.Status.Playing){
                                raavanaShockwaveSound.play()
                            }

                        }
                    }
                    ShootType.NONE -> {

                    }


                }

            } else if (playerCharacterControl.npcData.npcGameState.isShootingInProgress) { // The shoot animation was just called, so continue its impact factors


                // This is the manually advanced clip time for this frame. Every timing check below
                // reads it before it is written back.
                val currentTime = animComposer.getTime(upperBodyLayerName) + tpf
                val animationLength = animComposer.getCurrentAction(upperBodyLayerName).length


                when (gameplayViewModel.shootType) {
                    // Simple shoot hits are applied when it starts, so there is nothing to do per
                    // frame.
                    ShootType.SimpleShoot -> {


                    }

                    ShootType.VFXShoot -> {
                        // The throw fires once, at 22% of the clip. For a 2.0 s clip that is after
                        // 0.44 s. The flag keeps later frames from throwing again.
                        if(!playerCharacterControl.npcData.npcThrowHasBeenCalled && currentTime > 0.22f * animationLength){
                            playerCharacterControl.npcData.npcThrowHasBeenCalled = true
                            if(playerCharacterControl.npcData.weaponAttachmentNode?.worldTranslation!=null){


                                //need to check if raycast hits any item
                                val finalCameraDistance = Vector3f(camera.location.x,0f,camera.location.z).distance(Vector3f(playerCharacterControl.npcData.holderNode.worldTranslation.x,0f,playerCharacterControl.npcData.holderNode.worldTranslation.z))

                                val origin = camera.location.add(camera.direction.normalize().mult(finalCameraDistance))
                                val ray = cursorPickingRay(origin)
                                playerCharacterControl.npcData.getCollisionDataForPlayerOnShoot(
                                    origin,
                                    weaponType,
                                    this,
                                    gameplayViewModel.shootType,
                                    ray,finalCameraDistance)

                            }
                        }
                    }
                    ShootType.ShockwaveSpecialShoot -> {
                        // The shockwave fires once, at 50% of the clip, so at 1.0 s for a 2.0 s
                        // clip. The flag is cleared when the clip returns to Stand.
                        if(!playerCharacterControl.npcData.npcShockwaveEmitterHasBeenCalled && currentTime > 0.5f * animationLength){
                            playerCharacterControl.npcData.npcShockwaveEmitterHasBeenCalled = true
                            val allEnemyNPC = currentLevelState?.npcControlsList
                            allEnemyNPC?.let {
                                for (nca in it) {
                                    // blastResult.second tells whether the NPC is inside the
                                    // blast. blastResult.first is passed on to the damage helper.
                                    var blastResult = playerCharacterControl.npcData.checkIfNPCWithinBlastRadius(nca.npcData,playerCharacterControl.npcData.shockwaveEmitter?.localTranslation)
                                    if(blastResult.second){

                                        npcHelperForHealthAndAnimUpdateIfInBlastRadius(
                                            nca.npcData,
                                            "HitThrowVFX",blastResult.first
                                        )
                                    }
                                }
                            }

                            currentLevelState?.let {


                                val allBossNPC = it.bossAndGuardsControlMap
                                allBossNPC?.let {
                                    for ((_, nca) in it.entries) {
                                        var blastResult = playerCharacterControl.npcData.checkIfNPCWithinBlastRadius(nca.npcData,playerCharacterControl.npcData.shockwaveEmitter?.localTranslation)
                                        if(blastResult.second){
                                            npcHelperForHealthAndAnimUpdateIfInBlastRadius(
                                                nca.npcData,
                                                "HitThrowVFX",blastResult.first
                                            )
                                        }
                                    }
                                }
                            }
                            playerCharacterControl.npcData.shockwaveEmitter?.let {
                                it.setEnabled(true)
                                var emitorOriginations = if(playerCharacterControl.npcData.npcGameState.isMounted){
                                    // While mounted, the first child's position is used. If
                                    // getChild(0) throws, the holder's own position is used
                                    // instead.
                                    try {playerCharacterControl.npcData.holderNode.getChild(0).worldTranslation}catch (e:Exception){playerCharacterControl.npcData.holderNode.worldTranslation}
                                }
                                else{
                                    playerCharacterControl.npcData.holderNode.worldTranslation
                                }
                                // The emitter is placed 5 units ahead of the player along the
                                // camera's flattened direction and raised 0.5. For a player at
                                // (0,0,0) looking along -Z it lands at (0,0.5,-5).
                                it.setLocalTranslation(emitorOriginations
                                    .add(Vector3f(camera.direction.x,0f,camera.direction.z).normalize().mult(5f)).add(Vector3f(0f,0.5f,0f)))
                                it.setInWorldSpace(true)
                            }

                            playerCharacterControl.npcData.shockwaveEmitter?.let {
                                it.emitAllParticles()
                            }
                        }
                    }
                    ShootType.NONE ->{

                    }
                }




                // The shoot is treated as finished at 96% of the clip, so at 1.92 s for a 2.0 s
                // clip.
                if (currentTime >= 0.96f * animationLength) {
                    if (animComposer.getCurrentAction(upperBodyLayerName) != animComposer.action("Stand")) {
                        // Return to standing animation

                        playerCharacterControl.npcData.npcShockwaveEmitterHasBeenCalled = false // reset particle trigger

                        animComposer.setCurrentAction("Stand", upperBodyLayerName)


                        if(npcAbstract.npcGameState.isMounted){
                            animComposer.setCurrentAction("mount", lowerBodyLayerName)
                        }
                        else{
                            animComposer.setCurrentAction("Stand", lowerBodyLayerName)
                        }

                        // Both layers start from 0 the next time an action is set.
                        animComposer.setTime(upperBodyLayerName, 0.0) // Reset 'shoot' animation time
                        animComposer.setTime(lowerBodyLayerName, 0.0) // Reset 'shoot' animation time

                        // Mark shooting as completed
                        gameplayViewModel.shootType = ShootType.NONE
                        playerCharacterControl.npcData.npcGameState.isShootingInProgress = false

                        // Hides the shockwave 1400 ms after the shoot ends. The work runs in
                        // finally, so it also runs if the coroutine is cancelled during the delay.
                        // It goes through enqueue because jME scene graph changes must run on the
                        // render thread.
                        collisionDetectionScope.launch {
                            try {
                                delay(1400)
                            }
                            catch (e: CancellationException) {
                                // Cancelled before the delay ended; the emitter is still hidden below
                            }
                            finally {
                                val ref = this@LegendsOfRaavana

                                enqueue(Runnable {
                                    ref.playerCharacterControl.npcData.shockwaveEmitter?.let {
                                        it.setEnabled(false)
                                        it.killAllParticles()
                                    }
                                })
                            }
                        }


                        animComposer.setGlobalSpeed(1f)
                        // Returning here skips the setTime calls below, which would otherwise
                        // overwrite the reset to 0 with the old shoot time.
                        return
                    }
                }

                animComposer.setTime(upperBodyLayerName, currentTime) // Play 'shoot' animation on the upper body
                if(npcAbstract.npcGameState.isMounted){
                    // While mounted, the lower body is held at the start of its clip.
                    animComposer.setTime(lowerBodyLayerName, 0.0) // Keep the lower body still while mounted
                }
                else{
                    animComposer.setTime(lowerBodyLayerName, currentTime) // Play 'shoot' animation on the lower body
                }

            }
        }
    }

}
