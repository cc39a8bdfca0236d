/*
 * Robolectric tests of the screens reached from the home screen. They cover the level grid and its
 * locks by saved progress, starting a level, the purchase store and the rewarded-ad screen with
 * its stock caps. openLevels sets progress in GameHelper's shared config before tapping Play, so
 * the level screen is built from that progress.
 */
package com.obraro.legendsofraavana

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.StandInAds
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.GameHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScreensTest : UiTest() {

    private fun openLevels(vararg passed: Int) {
        launch()
        // The interstitials are loaded from the IO dispatcher.
        waitFor { activity.getNonBusyInterstitialAdFromCache() != null }
        GameHelper.levelsJsonConfig!!.listOfLevelPassed!!.addAll(passed.toList())
        tap(R.id.button_play)
        assertTrue(fragment() is GameLevelFragment)
    }

    @Test
    fun aTapOnAnOpenLevelStartsTheGameplayActivityWithItsLevelAndSubLevel() {
        openLevels()
        assertEquals(1, StandInAds.interstitialsShown)
        // The tile's level and sub-level reach GameplayActivity as the extras "LevelNumber" 9 and
        // "SubLevelNumber" 2.
        tap(R.id.Level9Sub2)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.obraro.legendsofraavana.GameplayActivity", intent.component!!.className)
        assertEquals(9, intent.getIntExtra("LevelNumber", -1))
        assertEquals(2, intent.getIntExtra("SubLevelNumber", -1))
    }

    @Test
    fun levelTilesAreLockedOrTickedBySavedProgress() {
        openLevels()
        // With no level passed, tiles up to Level4 are open, and Level5 is disabled with its lock
        // mark shown.
        assertTrue(view<View>(R.id.Level4).isEnabled)
        assertFalse(view<View>(R.id.Level5).isEnabled)
        assertEquals(View.VISIBLE, view<View>(R.id.Level5TickOrLockMark).visibility)
    }

    @Test
    fun aPassedFirstRowOpensTheSecondRowOnly() {
        // Passing levels 1 to 4 ticks them and opens up to Level8, while Level9 and its sub-levels
        // stay locked.
        openLevels(1, 2, 3, 4)
        assertEquals(View.VISIBLE, view<View>(R.id.Level1TickOrLockMark).visibility)
        assertTrue(view<View>(R.id.Level1).isEnabled)
        assertTrue(view<View>(R.id.Level8).isEnabled)
        assertFalse(view<View>(R.id.Level9).isEnabled)
        assertFalse(view<View>(R.id.Level9Sub4).isEnabled)
    }

    @Test
    fun aPassedLevelCanBeChosenAgainOnReturnFromTheGame() {
        openLevels(1)
        tap(R.id.Level1)
        // A tapped tile is disabled until the screen resumes, so it cannot start a second game
        // meanwhile.
        assertFalse(view<View>(R.id.Level1).isEnabled)
        controller.pause().resume()
        idle()
        assertTrue(view<View>(R.id.Level1).isEnabled)
    }

    @Test
    fun theLastLevelNeedsEveryOtherLevelPassed() {
        // Even with the values 1 to 11 all passed, Level9Sub4 stays locked while Level9Sub3 opens.
        openLevels(*(1..11).toList().toIntArray())
        assertTrue(view<View>(R.id.Level9Sub3).isEnabled)
        assertFalse(view<View>(R.id.Level9Sub4).isEnabled)
    }

    @Test
    fun theStoreListsTheThreeProductsAndABuyEndsInTheUnpaidAnswer() {
        launch()
        tap(R.id.button_buy_weapon)
        assertTrue(fragment() is BuyWeaponFragment)
        val list = view<RecyclerView>(R.id.purchase_list_recycler_view)
        // The store fills its list as the products arrive, so the test waits for three rows.
        waitFor { list.childCount == 3 }
        assertEquals(3, list.adapter!!.itemCount)
        list.getChildAt(0).findViewById<Button>(R.id.sku_buy_button).performClick()
        idle()
        // Buying without paying ends in the cancelled-order message.
        assertEquals("Player cancelled the purchase order",
            view<TextView>(R.id.activity_error_dialog_text_box).text.toString())
    }

    private fun watchRewardedAd(button: Int) {
        launch()
        // The free-weapon button must be enabled for the rewarded-ad screen to open.
        assertTrue(view<Button>(R.id.button_get_free_weapon).isEnabled)
        tap(R.id.button_get_free_weapon)
        assertTrue(fragment() is FreeWeaponFragment)
        tap(button)
    }

    @Test
    fun aRewardedAdGrantsBrahmaArmourAndTheGrantIsSaved() {
        watchRewardedAd(R.id.rewarded_armour_ad_button)
        // 3 starting armour + 5 rewarded = 8, and the new total is written out when the activity
        // pauses.
        assertEquals(3 + 5, GameHelper.levelsJsonConfig!!.currentBrahmaArmourInventory)
        assertEquals("5 Brahma Armour added to inventory", view<TextView>(R.id.purchase_alert_dialog).text.toString())
        controller.pause()
        assertTrue(savedJson().contains("\"currentBrahmaArmourInventory\":8"))
    }

    @Test
    fun rewardsStopAtTheFreeCapsAndPurchasedStockStaysUnlimited() {
        launch()
        val config = GameHelper.levelsJsonConfig!!
        // Armour is set 2 below its free cap of 80 and arrows 2 below 240. The rewards of 5
        // therefore stop at 80 and 240, not at 83 and 243.
        config.currentBrahmaArmourInventory = 78
        config.currentInventory[WeaponType.BowFireArrow] = 238
        tap(R.id.button_get_free_weapon)
        tap(R.id.rewarded_armour_ad_button)
        tap(R.id.rewarded_fire_arrow_ad_button)
        assertEquals(80, config.currentBrahmaArmourInventory)
        assertEquals(240, config.currentInventory[WeaponType.BowFireArrow])

        // With an armour purchase recorded, the stock can pass 80. 1077 + 5 would be 1082, but the
        // reward still stops at 1079.
        config.orderID["GPA.1"] = BuyWeaponFragment.InAppProductIdType.BrahmaArmour.productIDString
        config.currentBrahmaArmourInventory = 1077
        tap(R.id.rewarded_armour_ad_button)
        assertEquals(1079, config.currentBrahmaArmourInventory)
    }
}
