package com.obraro.legendsofraavana.game

import com.jme3.app.SimpleApplication
import com.jme3.audio.AudioSource
import com.jme3.math.Quaternion
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.scene.Node
import com.obraro.legendsofraavana.Interfaces.TouchHandlerLevelWiseInterface
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.PlayerHorseControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.PlayerHorseMount
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerHorseMountTouchHandler
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerNPCTouchHandler
import kotlin.math.PI

class LegendsOfRaavana :
    SimpleApplication() {

    /**
     * Both layer names must be assigned before analogMovementHelper runs. Otherwise reading them
     * throws UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var upperBodyLayerName: String
        lateinit var lowerBodyLayerName: String
    }

    /**
     * On foot and mounted use separate flags, so one mode's reset does not consume the other's.
     */
    private var hasUpdatedViewDirectionWhenMounted = false
    private var hasUpdatedViewDirectionOnce = false
    /**
     * The handler's type selects the on-foot or mounted branch. With no handler,
     * analogMovementHelper does nothing.
     */
    private var currentTouchHandler: TouchHandlerLevelWiseInterface? = null

    private lateinit var gameplayViewModel: GameplayViewModel
    private var playerMountControl: PlayerHorseControl? = null

    // Applies the analog pad input to the player on foot or on the mounted horse,
    // then publishes the resulting view direction and the player's location.
    fun analogMovementHelper(tpf: Float){
        // A local copy lets the type checks below smart-cast the handler.
        val playerTouchHandler = currentTouchHandler
        if (playerTouchHandler != null) {
            if(playerTouchHandler is PlayerNPCTouchHandler){
                val viewDirection = gameplayViewModel.analogPadDirection
                // The stand-still reset runs only on the first frame the stick is released. The
                // flag stops it from re-running every idle frame.
                if(viewDirection.x == 0f &&
                    viewDirection.y == 0f &&
                    !hasUpdatedViewDirectionOnce
                    ){
                    val playerCharacterControl = getPlayerCharacterControl()
                    val npcData = playerCharacterControl.getNpcData()
                    npcData.getWalkControl().walkDirection = Vector3f(0f, 0f, 0f)
                    npcData.getAnimControl().setCurrentAction("Stand", lowerBodyLayerName)
                    if(getPlayerFootStepSound().status != AudioSource.Status.Stopped){
                        getPlayerFootStepSound().stop()
                    }
                    getPlayerCharacterControl().getNpcData()
                        .rotateSpineBoneToAngle(0f)
                    if(!getPlayerCharacterControl().getNpcData()
                            .getNpcGameState()
                            .isShootingInProgress()){
                        npcData.getAnimControl()?.setCurrentAction("Stand", upperBodyLayerName)
                    }
                    else{
                        // If the bow attack is still on the upper layer after release, the spine
                        // keeps the bow bias instead of straightening.
                        if(npcData.getAnimControl()?.getCurrentAction(
                                upperBodyLayerName) ==
                            npcData.getAnimControl()?.action("BowAttack")){
                            getPlayerCharacterControl().getNpcData()
                                .rotateSpineBoneToAngle(getPlayerCharacterControl()
                                    .getNpcData()
                                    .getBowShootInitialAngleBiasInDeg())
                        }
                    }
                    (npcData.getHolderNode().getChild(0) as Node).localRotation = Quaternion().fromAngleAxis(
                        0f, Vector3f.UNIT_Y)
                    hasUpdatedViewDirectionOnce = true
                }
                else if(viewDirection.x == 0f && viewDirection.y == 0f){
                    hasUpdatedViewDirectionOnce = true
                }
                else{
                    val playerCharacterControl = getPlayerCharacterControl()
                    val npcData = playerCharacterControl.getNpcData()
                    val direction = Vector2f(viewDirection.x, viewDirection.y).normalizeLocal()
                    // The signed angle from the pad's straight-up (0, 1) to the stick direction
                    // drives all steering below. A stick held up gives 0, and a stick to one side
                    // gives a quarter turn, with the sign showing which side.
                    val va = Vector2f(0f, 1f).normalizeLocal().angleBetween(direction)
                    // A stick within 0.01 of centre on both axes counts as straight ahead.
                    val va2 = if(viewDirection.x in -0.01f..0.01f &&
                        viewDirection.y in -0.01f..0.01f){
                        0f
                    }else{
                        va
                    }
                    val r = Vector2f(npcData.getWalkControl().viewDirection.x, npcData.getWalkControl().viewDirection.z)
                    // Rotates the character's current ground-plane view direction by the stick
                    // angle. Movement is therefore relative to where the character already faces,
                    // not to fixed world axes.
                    r.rotateAroundOrigin(va2, true)
                    // Walking speed is 15 times the stick length. For example, length 0.1 gives
                    // 1.5.
                    npcData.getWalkControl().walkDirection = Vector3f(r.x, 0f, r.y).normalizeLocal()
                        .multLocal(viewDirection.length()*15f)
                    if(!getPlayerCharacterControl().getNpcData()
                            .getNpcGameState()
                            .isShootingInProgress()){
                        getPlayerCharacterControl().getNpcData().rotateSpineBoneToAngle(0f)
                        val actionName:String
                        // Walking stops footsteps. Running starts them, except during a jump, and
                        // only if they are not already playing.
                        if(viewDirection.length() <= 0.15f){
                            actionName = "Walk"
                            if(getPlayerFootStepSound().status != AudioSource.Status.Stopped){
                                getPlayerFootStepSound().stop()
                            }
                        }
                        else{
                            actionName = "Run"
                            // Above 0.15 the speed from the walking step is replaced with 30 times
                            // the length. For example, length 0.5 runs at 15 instead of 7.5.
                            npcData.getWalkControl().walkDirection = Vector3f(r.x, 0f, r.y).normalizeLocal().multLocal(viewDirection.length()*30f)
                            if(getPlayerFootStepSound().status != AudioSource.Status.Playing){
                                if(!npcData.getNpcGameState().isJumpingInProgress()){
                                    getPlayerFootStepSound().play()
                                }
                            }
                        }
                        // An action is set only when it differs from the current one, so a playing
                        // action is not set again each frame.
                        if(npcData.getAnimControl()?.getCurrentAction(upperBodyLayerName) != npcData.getAnimControl()?.action(actionName)){
                            npcData.getAnimControl()?.setCurrentAction(actionName, upperBodyLayerName)
                        }
                        if(npcData.getAnimControl()?.getCurrentAction(lowerBodyLayerName) != npcData.getAnimControl()?.action(actionName)){
                            npcData.getAnimControl()?.setCurrentAction(actionName, lowerBodyLayerName)
                        }
                        (npcData.getHolderNode().getChild(0) as Node).localRotation = Quaternion().fromAngleAxis(
                            if(va2 < 0.08726646f && va2 > -0.08726646f){ 0f }else{ va2 }, Vector3f.UNIT_Y)
                    }
                    else{
                        (npcData.getHolderNode().getChild(0) as Node).localRotation =
                            Quaternion().fromAngleAxis(0f, Vector3f.UNIT_Y)
                        if(npcData.getAnimControl()?.getCurrentAction(
                                upperBodyLayerName) ==
                            npcData.getAnimControl()?.action("BowAttack")){
                            npcData.getWalkControl().walkDirection = npcData.getWalkControl().getWalkDirection(null).normalize().mult(viewDirection.length()*15f)
                            // Adds a full turn to negative angles so the sector tests below share
                            // one 0 to 360 degree scale. For example, -90° becomes 270°.
                            val tempA = if(va2 < 0){
                                PI.toFloat()*2f+va2
                            }
                            else{
                                va2
                            }
                            // Sectors for moving while the bow is drawn: 0-20° and 340-360° walk
                            // forward, and 160-200° walk backward. 20-160° uses leftSideWalk and
                            // 200-340° uses RightWalk45. The 160-200 test comes before the < 160
                            // test, so that band is claimed first.
                            if(tempA*(180f/ PI.toFloat()) <= 20f){
                                if(npcData.getAnimControl()?.getCurrentAction(lowerBodyLayerName) != npcData.getAnimControl()?.action("Walk")){
                                    npcData.getAnimControl()?.setCurrentAction("Walk", lowerBodyLayerName)
                                }
                                (npcData.getHolderNode().getChild(0) as Node).localRotation =
                                    Quaternion().fromAngleAxis(0f, Vector3f.UNIT_Y)
                                getPlayerCharacterControl().getNpcData().rotateSpineBoneToAngle(
                                    getPlayerCharacterControl().getNpcData().getBowShootInitialAngleBiasInDeg() * ((PI.toFloat() / 180f)))
                            }
                            else if(tempA*(180f/ PI.toFloat()) >= 340f){
                                if(npcData.getAnimControl()?.getCurrentAction(lowerBodyLayerName) != npcData.getAnimControl()?.action("Walk")){
                                    npcData.getAnimControl()?.setCurrentAction("Walk", lowerBodyLayerName)
                                }
                                (npcData.getHolderNode().getChild(0) as Node).localRotation =
                                    Quaternion().fromAngleAxis(0f, Vector3f.UNIT_Y)
                                getPlayerCharacterControl().getNpcData().rotateSpineBoneToAngle(
                                    getPlayerCharacterControl().getNpcData().getBowShootInitialAngleBiasInDeg() * ((PI.toFloat() / 180f)))
                            }
                            else if(tempA.times((180f/ PI.toFloat())) in (160.0f..200f)){
                                getPlayerCharacterControl().getNpcData().getInvertFrontWalkAction()
                                if(
                                    npcData.getAnimControl()?.getCurrentAction(lowerBodyLayerName) !=
                                    npcData.getAnimControl()?.action("backWalk")
                                ){
                                    npcData.getAnimControl()?.setCurrentAction("backWalk", lowerBodyLayerName)
                                }
                                (npcData.getHolderNode().getChild(0) as Node).localRotation =
                                    Quaternion().fromAngleAxis(0f, Vector3f.UNIT_Y)
                                getPlayerCharacterControl().getNpcData().rotateSpineBoneToAngle(
                                    getPlayerCharacterControl().getNpcData().getBowShootInitialAngleBiasInDeg() * ((PI.toFloat() / 180f)))
                            }
                            else if(tempA*(180f/ PI.toFloat()) < 160f){
                                getPlayerCharacterControl().getNpcData().getInvert45walkAction()
                                if(
                                    npcData.getAnimControl()?.getCurrentAction(lowerBodyLayerName) !=
                                    npcData.getAnimControl()?.action("leftSideWalk")
                                    ){
                                    npcData.getAnimControl()?.setCurrentAction("leftSideWalk", lowerBodyLayerName)
                                }
                                // Turns the legs by the offset from the 90° side direction and
                                // turns the spine back by the same amount plus the bow bias. For
                                // example, tempA 120° gives a body rotation of 30° and a spine
                                // rotation of -30° plus the bias, so the upper body keeps its aim.
                                val ta = (tempA*(180f/ PI.toFloat())) - 90f
                                val assignAngle = ta * (PI.toFloat() / 180f)
                                (npcData.getHolderNode().getChild(0) as Node).localRotation =
                                    Quaternion().fromAngleAxis(assignAngle, Vector3f.UNIT_Y)
                                getPlayerCharacterControl().getNpcData().rotateSpineBoneToAngle(
                                    (-assignAngle)+
                                            (
                                                    getPlayerCharacterControl().getNpcData().getBowShootInitialAngleBiasInDeg() *
                                                            ((PI.toFloat() / 180f))
                                            )
                                )
                            }
                            else{
                                if(
                                    npcData.getAnimControl()?.getCurrentAction(lowerBodyLayerName) !=
                                    npcData.getAnimControl()?.action("RightWalk45")
                                ){
                                    npcData.getAnimControl()?.setCurrentAction("RightWalk45", lowerBodyLayerName)
                                }
                                // Same as the left side, but measured from 270°. For example,
                                // tempA 300° turns the body 30° and the spine -30° plus the bias.
                                val ta = (tempA*(180f/ PI.toFloat())) - 270f
                                val assignAngle = ta * (PI.toFloat() / 180f)
                                (npcData.getHolderNode().getChild(0) as Node).localRotation =
                                    Quaternion().fromAngleAxis(assignAngle, Vector3f.UNIT_Y)
                                getPlayerCharacterControl().getNpcData().rotateSpineBoneToAngle(
                                    (-assignAngle)+
                                        (
                                            getPlayerCharacterControl().getNpcData().getBowShootInitialAngleBiasInDeg() *
                                                ((PI.toFloat() / 180f))
                                        )
                                )
                            }
                            if(getPlayerFootStepSound().status != AudioSource.Status.Stopped){
                                getPlayerFootStepSound().stop()
                            }
                        }
                        else{
                            // Shooting with an action other than BowAttack stops the character.
                            // Both layers return to Stand only after that upper action has played
                            // its full length.
                            getPlayerCharacterControl().getNpcData().rotateSpineBoneToAngle(0f)
                            npcData.getWalkControl().walkDirection = Vector3f(0f, 0f, 0f)
                            val currentAction = npcData.getAnimControl()?.getCurrentAction(upperBodyLayerName)
                            // Throws if the upper layer has no current action.
                            val animEventLength = currentAction?.length!!
                            if(npcData.getAnimControl()?.getCurrentAction(upperBodyLayerName) != npcData.getAnimControl()?.action("Stand")){
                                if(npcData.getAnimControl()?.getTime(upperBodyLayerName)!! >= animEventLength ){
                                    npcData.getAnimControl()?.setCurrentAction("Stand", upperBodyLayerName)
                                    npcData.getAnimControl()?.setCurrentAction("Stand", lowerBodyLayerName)
                                    if(getPlayerFootStepSound().status != AudioSource.Status.Stopped){
                                        getPlayerFootStepSound().stop()
                                    }
                                }
                            }
                        }
                    }
                    // Any frame with stick input re-arms the one-time reset for the next release.
                    hasUpdatedViewDirectionOnce = false
                }

                val npcData = getPlayerCharacterControl().getNpcData()
                val walkDirection = npcData.getWalkControl().getWalkDirection(null)
                if(walkDirection.x == 0f && walkDirection.y == 0f){
                    gameplayViewModel.playerViewDirectionXY.x = npcData.getWalkControl().viewDirection.x
                    gameplayViewModel.playerViewDirectionXY.y = npcData.getWalkControl().viewDirection.z
                }
                else{
                    // The view model receives the ground-plane (x, z) pair as its XY.
                    gameplayViewModel.playerViewDirectionXY.x = walkDirection.x
                    gameplayViewModel.playerViewDirectionXY.y = walkDirection.z
                }
                val characterNode = (getPlayerCharacterControl().getNpcData().getHolderNode().getChild(0) as Node)
                // A position is published only when all three world coordinates are non-zero, so a
                // node with any coordinate at exactly 0 is never reported.
                if(characterNode.worldTranslation.x != 0.0f &&
                    characterNode.worldTranslation.y != 0.0f &&
                    characterNode.worldTranslation.z != 0.0f
                    ){
                    // postValue hands the value to the main thread. If several values are posted
                    // before it runs, only the last is delivered.
                    gameplayViewModel.playerLocationLiveDataXY.postValue(
                        Vector2f(
                        (characterNode).worldTranslation.x,
                        (characterNode).worldTranslation.z
                        )
                    )
                }
            }
            else if(playerTouchHandler is PlayerHorseMountTouchHandler){
                val touchDirection = gameplayViewModel.analogPadDirection
                if(touchDirection.x == 0f &&
                    touchDirection.y == 0f &&
                    !hasUpdatedViewDirectionWhenMounted
                ){
                    // Without a mount control or mount NPC, the first idle frame does not set the
                    // flag, so the reset is retried on later idle frames.
                    val mountControl = playerMountControl
                    if(mountControl != null) {
                        val mountNPCAbstract = mountControl.mountNPCAbstract
                        if(mountNPCAbstract != null) {
                            mountNPCAbstract.mountWalkControl?.walkDirection = Vector3f(0f, 0f, 0f)
                            mountNPCAbstract.mountAnimControl?.setCurrentAction("Stand")
                            getPlayerCharacterControl()
                                .getNpcData()
                                .getAnimControl()
                                .setCurrentAction("Stand", upperBodyLayerName)
                            getPlayerCharacterControl()
                                .getNpcData()
                                .getAnimControl()
                                .setCurrentAction("mount", lowerBodyLayerName)
                            // The spine rotation is reset only when the game state does not report
                            // the player as mounted.
                            if(!getPlayerCharacterControl().getNpcData().getNpcGameState().isMounted()){
                                getPlayerCharacterControl().getNpcData().resetSpineBoneRotation()
                            }
                            if(!getPlayerCharacterControl().getNpcData()
                                    .getNpcGameState()
                                    .isShootingInProgress()){
                                getPlayerCharacterControl().getNpcData().getAnimControl()
                                    .setCurrentAction("Stand", upperBodyLayerName)
                            }
                            else{
                                if(getPlayerCharacterControl().getNpcData().getAnimControl()
                                        .getCurrentAction(upperBodyLayerName) ==
                                        getPlayerCharacterControl().getNpcData().getAnimControl()
                                            .action("BowAttack")){
                                }
                            }
                            hasUpdatedViewDirectionWhenMounted = true
                        }
                    }
                }
                else if(touchDirection.x == 0f && touchDirection.y == 0f){
                    hasUpdatedViewDirectionWhenMounted = true
                }
                else{
                    val mountControl = playerMountControl

                    if(mountControl != null) {
                        val mountNPCAbstract = mountControl.mountNPCAbstract

                        if(mountNPCAbstract != null) {
                            val direction = Vector2f(touchDirection.x, touchDirection.y).normalizeLocal()

                            val va = Vector2f(0f, 1f).normalizeLocal().angleBetween(direction)
                            val va2 = if(touchDirection.x in -0.01f..0.01f &&
                                touchDirection.y in -0.01f..0.01f){
                                0f
                            }else{
                                va
                            }
                            // The same ±5° dead band as on foot: small sideways drift of the stick
                            // does not steer the horse.
                            val angleOfInclination = if(va2 < 0.08726646f && va2 > -0.08726646f){ 0f }else{ va2 }

                            val tempA = if(angleOfInclination < 0){
                                PI.toFloat()*2f+angleOfInclination
                            }
                            else{
                                angleOfInclination
                            }
                            val inclinationAnglePi = tempA*(180f/ PI.toFloat())
                            val vInclinationAnglePi = Vector2f.UNIT_Y
                            val touchPadDirectionLength = touchDirection.length()

                            val mountWalkControl = mountNPCAbstract.mountWalkControl
                            if(mountWalkControl != null){
                                val r = Vector2f(mountWalkControl.viewDirection.x, mountWalkControl.viewDirection.z)
                                // A stick in the lower half (90-270°) reverses the horse. The walk
                                // direction is the opposite of r, while the view direction stays
                                // r, so the horse backs up still facing forward.
                                if(90f <= inclinationAnglePi && inclinationAnglePi <=  270f){
                                    // Reverse steering turns at 15% of the forward turning rate.
                                    val horseReverseRadiusSensitivity = 0.15f
                                    if(inclinationAnglePi <= 180f){
                                        r.rotateAroundOrigin(
                                            angleOfInclination*tpf*PlayerHorseMount.horseTurnRadiusSensitivity*horseReverseRadiusSensitivity,
                                            true
                                        )
                                    }
                                    else{
                                        r.rotateAroundOrigin(
                                            -angleOfInclination*tpf*PlayerHorseMount.horseTurnRadiusSensitivity*horseReverseRadiusSensitivity,
                                            true
                                        )
                                    }
                                    mountWalkControl.walkDirection = Vector3f(
                                        -r.x,
                                        0f,
                                        - r.y
                                    )
                                        .normalizeLocal()
                                        .multLocal(touchPadDirectionLength * PlayerHorseMount.playerHorseReverseSpeedFactor * 1.5f)
                                    // Keeps the horse's facing equal to the rotated direction,
                                    // while it moves the opposite way.
                                    mountWalkControl.viewDirection = Vector3f(
                                        r.x,
                                        0f,
                                        r.y
                                    ).normalizeLocal()

                                    // The inverted front walk is started only if it is not already
                                    // the horse's current action.
                                    if(mountNPCAbstract.mountAnimControl?.currentAction != mountNPCAbstract.invertFrontWalkAction){
                                        mountNPCAbstract.mountAnimControl?.setCurrentAction(
                                            PlayerHorseMount.horseInvertedFrontWalk
                                        )
                                    }
                                }
                                else{
                                    // Shadows the outer angle and clamps forward steering to ±30°
                                    // (about ±0.5236 rad). A hard sideways stick therefore turns
                                    // no faster than 30° would.
                                    var angleOfInclination = if((angleOfInclination*(180f/ PI.toFloat())) in (-30f..30f)){
                                        angleOfInclination
                                    }else{
                                        if(angleOfInclination > 0){ 30f*(PI.toFloat()/180f) }else{ -30f*(PI.toFloat()/180f) }
                                    }
                                    // The turn is scaled by tpf, so the turn rate per second does
                                    // not depend on frame rate. For example, 0.5236 rad at tpf
                                    // 0.016 turns by 0.0084 times horseTurnRadiusSensitivity in
                                    // that frame.
                                    r.rotateAroundOrigin(
                                        angleOfInclination*tpf*PlayerHorseMount.horseTurnRadiusSensitivity,
                                        true
                                    )
                                    // Stick lengths of 0.15 or more use the full horse speed
                                    // factor and the Run animation. Shorter pushes use 1.5 times
                                    // the reverse factor and Walk.
                                    val playerHorseSpeedRatio = if(touchDirection.length() >= 0.15f){
                                        PlayerHorseMount.playerHorseSpeedFactor
                                    }
                                    else{
                                        PlayerHorseMount.playerHorseReverseSpeedFactor * 1.5f
                                    }
                                    mountWalkControl.walkDirection = Vector3f(
                                        r.x,
                                        0f,
                                        r.y
                                    )
                                        .normalizeLocal()
                                        .multLocal(touchPadDirectionLength * playerHorseSpeedRatio)
                                    // In forward motion the horse always faces the way it is
                                    // moving.
                                    mountWalkControl.viewDirection = mountWalkControl.getWalkDirection(null).normalize()

                                    if(touchDirection.length() >= 0.15f){
                                        if(mountNPCAbstract.mountAnimControl?.currentAction != mountNPCAbstract.mountAnimControl?.action("Run")){
                                            mountNPCAbstract.mountAnimControl?.setCurrentAction(
                                                "Run")
                                        }
                                    }
                                    else{
                                        if(mountNPCAbstract.mountAnimControl?.currentAction != mountNPCAbstract.mountAnimControl?.action("Walk")){
                                            mountNPCAbstract.mountAnimControl?.setCurrentAction(
                                                "Walk")
                                        }
                                    }
                                }

                            }
                            if(
                                !getPlayerCharacterControl().getNpcData()
                                    .getNpcGameState()
                                    .isShootingInProgress()
                            ){
                                // When not shooting, the rider's upper body shows Stand for short
                                // pushes and mount otherwise. The legs stay on mount.
                                var actionName = if(touchDirection.length() <= 0.15f){ "Stand" }else{ "mount" }
                                if(
                                    getPlayerCharacterControl().getNpcData().getAnimControl()
                                        .getCurrentAction(upperBodyLayerName) !=
                                    getPlayerCharacterControl().getNpcData().getAnimControl().action(actionName)
                                ){
                                    getPlayerCharacterControl().getNpcData().getAnimControl()
                                        .setCurrentAction(actionName, upperBodyLayerName)
                                    // The lower layer is corrected only on frames where the upper
                                    // action changed.
                                    if(getPlayerCharacterControl().getNpcData().getAnimControl()
                                            .getCurrentAction(lowerBodyLayerName) !=
                                        getPlayerCharacterControl().getNpcData().getAnimControl().action("mount")){
                                        getPlayerCharacterControl().getNpcData().getAnimControl()
                                            .setCurrentAction("mount", lowerBodyLayerName)
                                    }
                                }
                            }
                            else{
                                // While shooting with a non-BowAttack upper action, the rider's
                                // pose changes only after that action has played through. The
                                // choice between mount and Stand then follows the stick length.
                                if(getPlayerCharacterControl().getNpcData().getAnimControl()
                                        .getCurrentAction(upperBodyLayerName) !=
                                    getPlayerCharacterControl().getNpcData().getAnimControl().action("BowAttack")
                                ){
                                    val currentAction = getPlayerCharacterControl().getNpcData().getAnimControl()
                                        .getCurrentAction(upperBodyLayerName)
                                    val animEventLength = currentAction.length
                                    if(getPlayerCharacterControl().getNpcData().getAnimControl()
                                            .getTime(upperBodyLayerName) >= animEventLength ){
                                        if(touchDirection.length() >= 0.15){
                                            if(currentAction !=
                                                getPlayerCharacterControl().getNpcData().getAnimControl().action("mount")){
                                                getPlayerCharacterControl().getNpcData().getAnimControl()
                                                    .setCurrentAction("mount", upperBodyLayerName)
                                            }
                                        }
                                        else{
                                            if(currentAction !=
                                                getPlayerCharacterControl().getNpcData().getAnimControl().action("Stand")){
                                                getPlayerCharacterControl().getNpcData().getAnimControl()
                                                    .setCurrentAction("Stand", upperBodyLayerName)
                                            }
                                        }
                                        if(getPlayerCharacterControl().getNpcData().getAnimControl()
                                                .getCurrentAction(lowerBodyLayerName) !=
                                            getPlayerCharacterControl().getNpcData().getAnimControl().action("mount")){
                                            getPlayerCharacterControl().getNpcData().getAnimControl()
                                                .setCurrentAction("mount", lowerBodyLayerName)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    hasUpdatedViewDirectionWhenMounted = false
                }
                // While mounted, the published direction comes from the horse's walk control, not
                // the rider's.
                val mountControl = playerMountControl
                if(mountControl != null) {
                    val mountNPCAbstract = mountControl.mountNPCAbstract
                    if (mountNPCAbstract != null) {
                        mountNPCAbstract.mountWalkControl?.let { mountWalkControl ->
                            val walkDirection = mountWalkControl.getWalkDirection(null)
                            if(walkDirection.x == 0f && walkDirection.y == 0f){
                                gameplayViewModel.playerViewDirectionXY.x = mountWalkControl.viewDirection.x
                                gameplayViewModel.playerViewDirectionXY.y = mountWalkControl.viewDirection.z
                            }
                            else{
                                gameplayViewModel.playerViewDirectionXY.x = walkDirection.x
                                gameplayViewModel.playerViewDirectionXY.y = walkDirection.z
                            }
                        }
                    }
                }

                val characterNode = (getPlayerCharacterControl().getNpcData().getHolderNode().getChild(0) as Node)
                if(characterNode.worldTranslation.x != 0.0f &&
                    characterNode.worldTranslation.y != 0.0f &&
                    characterNode.worldTranslation.z != 0.0f
                ){
                    gameplayViewModel.playerLocationLiveDataXY.postValue(
                        Vector2f(
                            (characterNode).worldTranslation.x,
                            (characterNode).worldTranslation.z
                        )
                    )
                }
            }
        }
    }
}
