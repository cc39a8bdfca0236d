package com.obraro.legendsofraavana.game

import android.content.Context
import com.jme3.anim.AnimComposer
import com.jme3.app.SimpleApplication
import com.jme3.bullet.PhysicsSpace
import com.jme3.math.ColorRGBA
import com.jme3.scene.Geometry
import com.jme3.scene.VertexBuffer
import com.obraro.legendsofraavana.Interfaces.LevelTouchHandlerAbstract
import com.obraro.legendsofraavana.Interfaces.TouchHandlerLevelWiseInterface
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.PlayerHorseControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.AgniLokAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.HaihayasAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.IndraLokAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.KailashaAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.KishkindhaAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.KuberaLankaAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.SwargaEntryAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.ThePenanceAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.VarunaLokAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.VayuLokAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.YakshaKingdomAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.YamaLokAppState
import com.obraro.legendsofraavana.game.AppControls.CameraControl
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.AppStates.NivatKavachaAppState
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerChariotMountTouchHandler
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerHorseMountTouchHandler
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerNPCTouchHandler
import kotlin.reflect.KClass
import kotlin.reflect.full.companionObject
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.memberFunctions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren

class LegendsOfRaavana(model: GameplayViewModel, private val mainScope: CoroutineScope, private val collisionDetectionScope: CoroutineScope)
    : SimpleApplication() {
    private var currentLevelState: LevelAppStateAbstract? = null
    private var currentTouchHandler: TouchHandlerLevelWiseInterface? = null
    private var playerMountControl: PlayerHorseControl? = null
    private var androidContext: Context? = null
    private val gameplayViewModel: GameplayViewModel = model
    private val listOfLevelStates = mutableListOf<LevelAppStateAbstract>()

    fun viewportDarkenOnLevelTransition(tpf : Float){
        // skip if not set

        if(gameplayViewModel.viewPortDarkeningTimer >= 0) {
            var opacityLevel = 0f
            if(gameplayViewModel.viewPortDarkeningTimer != 0f) {
                opacityLevel = gameplayViewModel.viewPortDarkeningTimer / 2f
            }
            // The colour factor rises as the timer falls, e.g. timer 2 gives opacity 1 and factor
            // 0, timer 1.5 gives 0.75 and 0.25, and timer 0 gives factor 1.
            val inverse = (1 - opacityLevel)
            transitionCurtainmaterial.setColor("Diffuse", ColorRGBA.White.mult(inverse))
            var incTimer = tpf
            // Caps the step at 0.04 so one long frame cannot skip most of the fade; a timer of 2
            // then takes at least 50 frames to run out.
            if (incTimer > .04f) incTimer = .04f
            gameplayViewModel.viewPortDarkeningTimer = gameplayViewModel.viewPortDarkeningTimer - incTimer
        }
    }

    fun viewPortLightenOnTransitionComplete(tpf : Float){
        // skip if not set

        if(gameplayViewModel.viewPortDarkeningTimer >= 0) {
            var opacityLevel = 0f
            if(gameplayViewModel.viewPortDarkeningTimer > 0f) {
                opacityLevel = gameplayViewModel.viewPortDarkeningTimer / 2f
            }
            // Unlike the darkening fade, the factor here falls with the timer, e.g. timer 1 gives
            // 0.5 and timer 0 gives 0.
            transitionCurtainmaterial.setColor("Diffuse", ColorRGBA.White.mult(opacityLevel))
            var incTimer = tpf
            if (incTimer > .04f) incTimer = .04f
            gameplayViewModel.viewPortDarkeningTimer = gameplayViewModel.viewPortDarkeningTimer - incTimer
        }
        else {
            // -100 marks the fade as finished, so the all-zero colour is written only on the first
            // frame after the timer drops below zero; the darkening fade also skips while the
            // timer holds -100.
            if(gameplayViewModel.viewPortDarkeningTimer != -100f) {
                transitionCurtainmaterial.setColor("Diffuse", ColorRGBA.Black.mult(0f))
            }
            gameplayViewModel.viewPortDarkeningTimer = -100f
        }
    }

    fun loadPlayerMountIfLevelallows(currentLevel:Int, currentSubLevel:Int) : Boolean {
        val levelhasMount = levelHasPlayerMount(currentLevel,currentSubLevel)
        if(levelhasMount) {
            this.currentLevelState?.let {levelState ->
                playerMountControl = PlayerHorseControl(
                    this,
                    playerCharacterControl as NpcControlAbstract,
                    bulletAppState,
                    levelState.pathFindingMapsContainer,
                    levelState.polygonCheckContainer
                )
                playerMountControl?.addPlayerMountControl()
            }
        }
        // Reports whether the level allows a mount even when no level state is loaded and so no
        // mount control was built.
        return levelhasMount
    }


    fun levelHasPlayerMount(level:Int, subLevel:Int) : Boolean {
        listOf(1).contains(level)
        return false
    }

    fun translateUV(dx: Float, dy: Float, geom: Geometry) {
        val tb = geom.mesh.getFloatBuffer(VertexBuffer.Type.TexCoord)
        val len = tb.capacity()
        val fa = FloatArray(len)
        // Texture coordinates are read as interleaved u,v pairs: even indices are u and shift by
        // dx, odd indices are v and shift by dy.
        for (idx in 0 until len) {
            if (idx % 2 == 1) {
                // The remainder wraps into range, e.g. 0.9 + 0.25 = 1.15 becomes 0.15; a negative
                // sum stays negative, since Kotlin's % keeps the sign of the dividend, e.g. 0.1 -
                // 0.3 gives -0.2.
                fa[idx] = (tb[idx] + dy) % 1.0f
            } else {
                fa[idx] = (tb[idx] + dx) % 1.0f
            }
        }
        // Replaces the buffer with a new two-component one built from the shifted copy; the old
        // buffer is not written to.
        geom.mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, fa)
    }

    private fun getHandler(handlerType: Int) : LevelTouchHandlerAbstract {
        return if(handlerType == 1) {
            PlayerNPCTouchHandler.getInstance(this) as LevelTouchHandlerAbstract
        }
        else {
            PlayerNPCTouchHandler.getInstance(this) as LevelTouchHandlerAbstract
        }
    }

    private fun getState(stateType: Int, subState: Int = 0): LevelAppStateAbstract? {
        return if(stateType in 1..9){
            val classTypeFrState = getClassTypeForState(stateType, subState)
            // Reuses a cached state of the exact class; otherwise builds one through
            // createInstance, which needs a no-argument constructor and throws without one. The
            // new instance is not added to listOfLevelStates here.
            isStateInList(classTypeFrState) ?: classTypeFrState.createInstance()
        } else {
            // Outside 1..9 the first cached state is returned, or else the current one, which may
            // be null.
            if(listOfLevelStates.isNotEmpty()) {
                listOfLevelStates[0]
            }else {
                currentLevelState
            }
        }
    }

    private fun isStateInList(claaz: KClass<out LevelAppStateAbstract>) : LevelAppStateAbstract? {
        listOfLevelStates.forEach {
            // Exact class match only: a subclass of the requested class is not reused.
            if(it::class == claaz) return it
        }
        return null
    }


    private fun getClassTypeForState(stateType: Int, subState: Int): KClass<out LevelAppStateAbstract> {
        return when(stateType) {
            1 -> {
                NivatKavachaAppState::class
            }

            2 -> {
                ThePenanceAppState::class
            }

            3 -> {
                KuberaLankaAppState::class
            }

            6 -> {
                HaihayasAppState::class
            }

            7 -> {
                YakshaKingdomAppState::class
            }

            8 -> {
                YamaLokAppState::class
            }

            4 -> {
                KailashaAppState::class
            }

            5 -> {
                KishkindhaAppState::class
            }

            9 -> {
                // Only level 9 looks at subState; any subState value not listed falls back to
                // SwargaEntryAppState.
                when(subState) {
                    1 -> {
                        AgniLokAppState::class
                    }
                    3 -> {
                        VarunaLokAppState::class
                    }
                    2 -> {
                        VayuLokAppState::class
                    }
                    4 -> {
                        IndraLokAppState::class
                    }
                    0 -> {
                        SwargaEntryAppState::class
                    }
                    else -> {
                        SwargaEntryAppState::class
                    }
                }
            }
            else -> {
                // Not reached from getState, which only passes 1..9.
                NivatKavachaAppState::class
            }
        }
    }

    private fun <T : TouchHandlerLevelWiseInterface> clearHandlerInstance(classType: T) {
        // Finds a companion function named clearInstance and calls it with the companion as
        // receiver; handlers without a companion or without that function are left alone. A
        // clearInstance that takes arguments makes call throw.
        classType::class.companionObject?.let {
            val nameToLook = "clearInstance"
            val clearInstance =
                it.memberFunctions.firstOrNull { it.name == nameToLook }
            clearInstance?.call(classType::class.companionObjectInstance)
        }
    }

    fun clearSingleTonOnClose(){
        CameraControl.clearInstance()
        //Clear touch handler instances
        try {
            // Any exception here, from reflection or from saving, skips the rest of the block,
            // including the map clear and the save, and runs the fallback instead.
            mapOfTouchHandlers.values.forEach {
                clearHandlerInstance(it)
            }
            mapOfTouchHandlers.clear()
            androidContext?.let {
                // Saved before androidContext is nulled below, because the save needs the context.
                GameHelper.saveGameStateOnPause(it,"LevelConfiguration.txt")
            }
        } catch (e: Exception) {// fall back to clearing the known handler singletons directly
            PlayerNPCTouchHandler.clearInstance()
            PlayerHorseMountTouchHandler.clearInstance()
            PlayerChariotMountTouchHandler.clearInstance()
        }
        androidContext = null
    }

    fun quitGame(){
        // Runs first so the game state is saved while androidContext is still set.
        clearSingleTonOnClose()
        //execute clean up commands here
        cleanShockwaveEmitter()
        // Coroutines are cancelled before the engine stops and the scene is torn down, so running
        // jobs are signalled first.
        mainScope.coroutineContext.cancelChildren()
        collisionDetectionScope.coroutineContext.cancelChildren()
        mainScope.cancel()
        collisionDetectionScope.cancel()
        stop()
        if(currentLevelState != null){
            //remove player control
            currentLevelState?.removePlayerNode()
        }else {
            //cleanup player Control in case level isnt loaded
            playerCharacterControl.cleanPlayerControl()
            playerCharacterControl.npcData.cleanWeaponData()
            playerCharacterControl.npcData.holderNode.removeControl(playerCharacterControl)
        }
        //remove states
        listOfLevelStates.forEach {
            // Only attached states are detached; cached states not in the manager are skipped.
            if(stateManager.hasState(it))
                stateManager.detach(it)
        }
        stateManager.detach(throwableWeaponAppState)
        stateManager.detach(bulletAppState)

        // Bodies under rootNode are removed before the space is destroyed, and the thread's
        // physics space reference is then cleared.
        bulletAppState.physicsSpace.removeAll(rootNode)
        bulletAppState.physicsSpace.destroy()
        PhysicsSpace.setLocalThreadPhysicsSpace(null)

        stateManager.cleanup()
        rootNode.detachAllChildren()
        //clear cached assets
        assetManager.clearCache()
        assetManager.clearAssetEventListeners()
        currentTouchHandler = null
        inputManager.clearMappings()
    }

    fun disableControlOnLoseFocus(){
        //disble the npc walk control here and enable it on gain focus
        currentLevelState?.let {levelState ->
            levelState.npcControlsList?.forEach {nca ->
                if(nca.isEnabled) nca.isEnabled = false
                // The NPC control and its walk and anim controls are all turned off, so none of
                // them updates while focus is lost.
                if(nca.npcData.walkControl.isEnabled) {
                    nca.npcData.walkControl.isEnabled = false
                }
                if(nca.npcData.animControl.isEnabled) {
                    nca.npcData.animControl.isEnabled = false
                }
            }
        }
        //same for boss and guards controls
        currentLevelState?.let {levelState ->
            levelState.bossAndGuardsControlMap?.forEach {entry->
                if(entry.value.isEnabled) entry.value.isEnabled = false
                if(entry.value.npcData.walkControl.isEnabled) {
                    entry.value.npcData.walkControl.isEnabled = false
                }
                if(entry.value.npcData.animControl.isEnabled) {
                    entry.value.npcData.animControl.isEnabled = false
                }
            }
        }
    }

    fun reEnableControlOnGainFocus(){
        // re-enable the npc controls disabled on lose focus
        currentLevelState?.let {levelState ->
            levelState.npcControlsList?.forEach { nca ->
                if (!nca.isEnabled) nca.isEnabled = true
                // Every control is turned back on, including any that were already disabled before
                // focus was lost, and each NPC's position is then reset.
                if (!nca.npcData.walkControl.isEnabled) {
                    nca.npcData.walkControl.isEnabled = true
                }
                if (!nca.npcData.animControl.isEnabled) {
                    nca.npcData.animControl.isEnabled = true
                }
                nca.resetNPCPosOnResume()
            }
        }
        //same for boss and guards controls
        currentLevelState?.let {levelState ->
            levelState.bossAndGuardsControlMap?.forEach {entry->
                if (!entry.value.isEnabled) entry.value.isEnabled = true
                if (!entry.value.npcData.walkControl.isEnabled) {
                    entry.value.npcData.walkControl.isEnabled = true
                }
                if (!entry.value.npcData.animControl.isEnabled) {
                    entry.value.npcData.animControl.isEnabled = true
                }
                entry.value.resetNPCPosOnResume()
            }
        }
    }

    override fun stop() {
        super.stop()
    }

    override fun destroy() {
        super.destroy()
    }

    fun playerDandaShootHelper(npcAbstract: NPCAbstract, animComposer: AnimComposer, tpf: Float){
    }
}
