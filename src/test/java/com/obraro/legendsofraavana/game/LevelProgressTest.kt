/*
 * Tests of level selection and level completion on a LegendsOfRaavana game built over a fresh save
 * and never started. Setup gives the game a jME DesktopAssetManager that answers every path with
 * an empty stream and loads every .ogg as an empty AudioBuffer. That lets level states that load
 * sounds be built without any asset files. The game's getState is reached through Kotlin
 * reflection. reloadedSave reads the save file back through GameHelper, so tests check what was
 * written and not only what is held in memory.
 */
package com.obraro.legendsofraavana.game

import android.content.Context
import android.os.Looper
import com.jme3.asset.AssetInfo
import com.jme3.asset.AssetKey
import com.jme3.asset.AssetLoader
import com.jme3.asset.AssetLocator
import com.jme3.asset.AssetManager
import com.jme3.asset.DesktopAssetManager
import com.jme3.audio.AudioBuffer
import com.obraro.legendsofraavana.BuyWeaponFragment
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.KuberaLankaAppState
import com.obraro.legendsofraavana.data.WeaponListItem
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.InputStream
import kotlin.reflect.full.declaredFunctions
import kotlin.reflect.jvm.isAccessible

/** Serves every name asked for as an empty stream: the project holds no sound files. */
class AnyNameLocator : AssetLocator {
    override fun setRootPath(rootPath: String) {}
    /**
     * Every key gets an AssetInfo, so the manager never reports a missing asset, and reading it
     * yields zero bytes.
     */
    override fun locate(manager: AssetManager, key: AssetKey<*>): AssetInfo = object : AssetInfo(manager, key) {
        override fun openStream(): InputStream = InputStream.nullInputStream()
    }
}

/** Loads any .ogg as an empty clip. */
class SilentSoundLoader : AssetLoader {
    /**
     * Reads nothing from the stream and returns a new empty AudioBuffer for every key.
     */
    override fun load(assetInfo: AssetInfo): Any = AudioBuffer()
}

/**
 * Level choice and level progress of the game, built as GamePlayFragment builds it
 * (LegendsOfRaavana(context, gameplayViewModel)) and not started: no scene is loaded.
 */
@RunWith(RobolectricTestRunner::class)
class LevelProgressTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var viewModel: GameplayViewModel
    private lateinit var game: LegendsOfRaavana
    private val config get() = GameHelper.levelsJsonConfig!!

    @Before
    fun buildTheGameOnAFirstStartSave() {
        GameHelper.levelsJsonConfig = null
        GameHelper.onGameLoadGameState(context)
        viewModel = GameplayViewModel(1, 0)
        game = LegendsOfRaavana(context, viewModel)
        // Set before any transition, so sound loads during level changes resolve to silent clips.
        game.setAssetManager(DesktopAssetManager().apply {
            registerLocator("/", AnyNameLocator::class.java)
            registerLoader(SilentSoundLoader::class.java, "ogg")
        })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun stateFor(level: Int, subLevel: Int): LevelAppStateAbstract {
        // The function is looked up by name, and single() throws if there is none or more than
        // one. isAccessible lets the call reach it even when it is private.
        val getState = LegendsOfRaavana::class.declaredFunctions.single { it.name == "getState" }
        getState.isAccessible = true
        return getState.call(game, level, subLevel) as LevelAppStateAbstract
    }

    /** The config as the next start reads it back from the save file. */
    private fun reloadedSave() = GameHelper.run {
        levelsJsonConfig = null
        onGameLoadGameState(context)
        levelsJsonConfig!!
    }

    @Test
    fun eachLevelAndEachSubLevelOfTheLastLevelLoadsTheStateThatPlaysIt() {
        // Covers levels 1 to 8 at sub-level 0 and level 9 at sub-levels 0 to 4, thirteen pairs in
        // all.
        val levels = (1..8).map { it to 0 } + (0..4).map { 9 to it }
        for ((level, subLevel) in levels) {
            val state = stateFor(level, subLevel)
            assertEquals("level $level/$subLevel", level to subLevel, state.gameLevel to state.gameSubLevel)
        }
    }

    @Test
    fun completedLevelsAreRecordedOnceKeepTheHighestPassAndAreSavedWithTheNextLevel() {
        // Completing 3 moves on to level 4. Completing 2 twice then goes to level 3, a
        // KuberaLankaAppState, and records 2 only once. So listOfLevelPassed is [3, 2] in order of
        // first completion, while lastPassedLevel keeps the highest, 3.
        game.transitionToNextLevelOnComplete(3)
        assertEquals(4, game.currentLevelState!!.gameLevel)
        game.transitionToNextLevelOnComplete(2)
        game.transitionToNextLevelOnComplete(2)
        idle()

        assertTrue(game.currentLevelState is KuberaLankaAppState)
        assertEquals(3, viewModel.currentLevel.value)
        assertEquals(0, viewModel.currentSubLevel)
        val saved = reloadedSave()
        assertEquals(listOf(3, 2), saved.listOfLevelPassed)
        assertEquals(3, saved.lastPassedLevel.get())
        assertEquals(3, saved.currentLevel.get())
        assertEquals(0, saved.currentSubLevel.get())
    }

    @Test
    fun aBoughtArmourAndArrowOrderRefillsBothAtTheNextLevel() {
        // The order map links an order id to a product id string. At the next level this order
        // refills armour to 999 and fire arrows to 500000, both in memory and in the save.
        config.orderID["order-1"] = BuyWeaponFragment.InAppProductIdType.ArmourAndArrow.productIDString
        viewModel.setWeaponInventory(mapOf(WeaponType.BowFireArrow to WeaponListItem(WeaponType.BowFireArrow, 0, 4)))
        idle()

        game.transitionToNextLevelOnComplete(1)
        // Lets view model updates posted by the transition arrive before they are read.
        idle()

        assertEquals(999, viewModel.currentArmourQuantity.value)
        assertEquals(500000, viewModel.currentWeaponInventory.value!![WeaponType.BowFireArrow]!!.quantity)
        val saved = reloadedSave()
        assertEquals(999, saved.currentBrahmaArmourInventory)
        assertEquals(500000, saved.currentInventory[WeaponType.BowFireArrow])
    }
}
