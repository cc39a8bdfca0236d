/*
 * Robolectric tests of armour damage and the weapon inventory. Setup loads the save into
 * GameHelper, builds a GameplayViewModel and a LegendsOfRaavana game on it without starting the
 * game, and fills the inventory with a mace and four fire arrows, with the fire arrows selected.
 * Tests register recorders on the view model's FieldSubjects through heard. They then drive the
 * view model or the game directly and check both the recorded notifications and the held values
 * after the main looper idles. The collectible tests also check that GameHelper's levelsJsonConfig
 * inventory changes in step with the shown inventory.
 */
package com.obraro.legendsofraavana.game

import android.content.Context
import android.os.Looper
import com.obraro.legendsofraavana.Interfaces.FieldSubjects
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.data.WeaponListItem
import com.obraro.legendsofraavana.game.AppStates.NivatKavachaAppState
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Hits on the player's Brahma armour and the weapon inventory of the gameplay view model, on the
 * game built as GamePlayFragment builds it and not started.
 */
@RunWith(RobolectricTestRunner::class)
class ArmourAndInventoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var viewModel: GameplayViewModel
    private lateinit var game: LegendsOfRaavana

    private val mace = WeaponListItem(WeaponType.SIMPLEMACE, 0, 1)
    private val fireArrows = WeaponListItem(WeaponType.BowFireArrow, 0, 4)

    @Before
    fun buildTheGameWithAMaceAndFireArrowsSelected() {
        // Cleared so the following load fills levelsJsonConfig anew, as reloadedSave in
        // LevelProgressTest also does.
        GameHelper.levelsJsonConfig = null
        GameHelper.onGameLoadGameState(context)
        viewModel = GameplayViewModel(1, 0)
        game = LegendsOfRaavana(context, viewModel)
        viewModel.setWeaponInventory(mapOf(WeaponType.SIMPLEMACE to mace, WeaponType.BowFireArrow to fireArrows))
        viewModel.currentWeapon = fireArrows
        // Runs any work the setup calls posted to the main looper before a test starts.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Everything a field subject tells its one observer, as (value, weapon type). */
    private fun <T> heard(field: FieldSubjects<T>) = mutableListOf<Pair<T, WeaponType>>().also { calls ->
        field.addObserver { value, type, _ -> calls.add(value to type) }
    }

    /** Armour health and armour count after a hit of [damage] on donned armour. */
    private fun hitOnArmour(health: Float, count: Int, damage: Float, multFactor: Float = 1f): Pair<Float?, Int?> {
        // Donned flag, health and count are set fresh on every call, so the four cases of the
        // first test do not depend on each other.
        viewModel.isArmourDonned = true
        viewModel.currentDonnedArmourHealth.value = health
        viewModel.setArmourQuantity(count)
        idle()
        game.updateArmourHealthAndUIIfNeeded(damage, multFactor)
        idle()
        return viewModel.currentDonnedArmourHealth.value to viewModel.currentArmourQuantity.value
    }

    @Test
    fun aHitOnDonnedArmourTakesArmourHealthThenTheNextArmourThenNoneIsLeft() {
        // The expected pairs imply that a fresh armour holds 500. A hit of 300 on 100 health
        // leaves 200 to carry into the next armour, so 500 − 200 = 300 with one armour gone. A hit
        // of 700 spends 100 and then a whole 500, leaving 400 of a third armour. With the last
        // armour gone, health stops at 0.
        assertEquals("scaled hit within the armour", 300f to 3, hitOnArmour(500f, 3, 100f, multFactor = 2f))
        assertEquals("hit through one armour into the next", 300f to 2, hitOnArmour(100f, 3, 300f))
        assertEquals("hit through two armours into a third", 400f to 2, hitOnArmour(100f, 4, 700f))
        assertEquals("hit through the last armour", 0f to 0, hitOnArmour(100f, 1, 300f))
    }

    @Test
    fun aNewWeaponIsAddedAndAnnouncedAndMoreOfTheSelectedOneTopsItUp() {
        val added = heard(viewModel.addInventoryField)
        val anyQuantity = heard(viewModel.anyWeaponQuantityField)
        val selected = heard(viewModel.selectedWeaponQuantityField)

        // FireArrow2 is not in the setup inventory, so this goes through the add path and notifies
        // addInventoryField exactly once.
        val newArrows = WeaponListItem(WeaponType.FireArrow2, 0, 5)
        viewModel.addItemToInventory(newArrows)
        assertTrue(viewModel.checkIfWeaponInInventory(WeaponType.FireArrow2))
        assertEquals(listOf(newArrows to WeaponType.FireArrow2), added)

        // BowFireArrow is already held with 4 and is the current weapon, so 3 more make 7. Both
        // quantity fields hear 7, and addInventoryField hears nothing new.
        viewModel.addItemToInventory(WeaponListItem(WeaponType.BowFireArrow, 0, 3))
        assertEquals(7, viewModel.currentWeaponInventory.value!![WeaponType.BowFireArrow]!!.quantity)
        assertEquals(listOf(7 to WeaponType.BowFireArrow), anyQuantity)
        assertEquals(listOf(7), selected.map { it.first })
        assertEquals(1, added.size)
    }

    @Test
    fun usingTheSelectedWeaponLowersItsStockAndTellsBothQuantityFields() {
        val anyQuantity = heard(viewModel.anyWeaponQuantityField)
        val selected = heard(viewModel.selectedWeaponQuantityField)

        // The argument is taken as the new stock, not as an amount used: the stock goes from 4 to
        // 3, not to 1.
        viewModel.updateCurrentWeaponQuantity(3)

        assertEquals(3, viewModel.currentWeaponInventory.value!![WeaponType.BowFireArrow]!!.quantity)
        assertEquals(listOf(3), selected.map { it.first })
        assertEquals(listOf(3 to WeaponType.BowFireArrow), anyQuantity)
    }

    @Test
    fun aRemovedWeaponLeavesTheInventoryAndClearedObserversHearNoMore() {
        val removed = heard(viewModel.removeInventoryField)
        viewModel.removeItemFromInventory(WeaponType.SIMPLEMACE)
        assertFalse(viewModel.checkIfWeaponInInventory(WeaponType.SIMPLEMACE))
        assertEquals(1, removed.size)

        val anyQuantity = heard(viewModel.anyWeaponQuantityField)
        // After this, neither the quantity update nor the second removal reaches the lists
        // registered earlier.
        viewModel.clearFieldObservers()
        viewModel.updateAnyWeaponQuantity(2, WeaponType.BowFireArrow)
        viewModel.removeItemFromInventory(WeaponType.BowFireArrow)
        assertEquals(1, removed.size)
        assertTrue(anyQuantity.isEmpty())
    }

    @Test
    fun aCollectedWeaponNewToThePlayerJoinsTheSavedAndTheShownInventory() {
        val added = heard(viewModel.addInventoryField)
        // The level state is set directly. Its collectibleArrowObjectForLevel gives the weapon
        // type and count a pickup awards.
        game.currentLevelState = NivatKavachaAppState()
        val (type, count) = game.currentLevelState!!.collectibleArrowObjectForLevel
        assertNull(GameHelper.levelsJsonConfig!!.currentInventory[type])

        game.onLevelCollectibleCollected()

        assertEquals(count, GameHelper.levelsJsonConfig!!.currentInventory[type])
        assertEquals(count, viewModel.currentWeaponInventory.value!![type]!!.quantity)
        assertEquals(listOf(type), added.map { it.second })
    }

    @Test
    fun aCollectedWeaponAlreadyHeldAddsUpToTenAlikeInTheSaveAndTheShownInventory() {
        game.currentLevelState = NivatKavachaAppState()
        val (type, count) = game.currentLevelState!!.collectibleArrowObjectForLevel
        // First round: 3 held plus count adds normally. Second round: 8 held must end at 10, so
        // with a count above 2 the sum is cut to ten.
        for ((held, total) in listOf(3 to 3 + count, 8 to 10)) {
            GameHelper.levelsJsonConfig!!.currentInventory[type] = held
            // Save and view model are given the same held count each round, since the pickup has
            // to update both.
            viewModel.setWeaponInventory(mapOf(type to WeaponListItem(type, 0, held)))
            idle()
            game.onLevelCollectibleCollected()
            assertEquals(total, GameHelper.levelsJsonConfig!!.currentInventory[type])
            assertEquals(total, viewModel.currentWeaponInventory.value!![type]!!.quantity)
        }
    }
}
