/*
 * Robolectric tests of the home screen, run through MainActivity. They cover the encoded save file
 * and reading it back on a later start, and the purchase query at start with its granted stock.
 * They also cover Play Games sign-in and the cloud snapshot sync, the message-box popup and
 * mission brief, the privacy link, and how often an interstitial is shown. StandInBilling,
 * StandInAds and StandInPlayGames are set up or read around launch(), so their state must be in
 * place before the start that reads it.
 */
package com.obraro.legendsofraavana

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.StandInBilling
import com.google.android.gms.ads.StandInAds
import com.google.android.gms.games.StandInPlayGames
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.GameHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class HomeScreenTest : UiTest() {

    @Test
    fun firstStartWritesTheEncryptedSaveAndALaterStartReadsItBack() {
        launch()
        assertTrue(fragment() is HomeFragment)
        val file = File(activity.filesDir, "LevelConfiguration.txt")
        // The file on disk does not begin with "{", so it is not stored as plain JSON. savedJson()
        // reads it back, and a fresh start holds 4 BowFireArrow.
        assertFalse(file.readText().trimStart().startsWith("{"))
        assertTrue(savedJson().contains("\"BowFireArrow\":4"))

        GameHelper.levelsJsonConfig!!.listOfLevelPassed!!.add(1)
        GameHelper.saveGameStateOnPause(activity, "LevelConfiguration.txt")
        controller.pause().stop().destroy()
        // Clearing the config in memory makes the next launch rebuild it from the file. Passed
        // level 1 must come back in the list and as lastPassedLevel.
        GameHelper.levelsJsonConfig = null
        launch()
        assertEquals(listOf(1), GameHelper.levelsJsonConfig!!.listOfLevelPassed)
        assertEquals(1, GameHelper.levelsJsonConfig!!.lastPassedLevel.get())
    }

    @Test
    fun withNoPurchasesTheStartSaysSoAndMarksTheQueryDone() {
        launch()
        assertTrue(activity.mainViewModel.purchaseQueryDone)
        assertEquals("No New/past purchases found. Go to game weapon store to buy weapons",
            view<TextView>(R.id.activity_error_dialog_text_box).text.toString())
    }

    @Test
    fun aPurchaseFoundAtStartIsAcknowledgedGrantedRecordedAndSaved() {
        // The owned purchase is added before launch so that the start's purchase query finds it.
        val purchase = StandInBilling.addOwnedPurchase("com.obraro.legendsofraavana.brahmaarmourandfirearrow")
        launch()
        // The acknowledgement runs on the IO dispatcher, the save back on the main thread.
        waitFor { savedJson().contains("\"currentBrahmaArmourInventory\":1002") }
        val config = GameHelper.levelsJsonConfig!!
        assertTrue(StandInBilling.ownedPurchases().single().isAcknowledged)
        // The grant adds to the first-start stock: 3 armour + 999 = 1002, and 4 arrows + 500000.
        // The order id is recorded against the product id.
        assertEquals(3 + 999, config.currentBrahmaArmourInventory)
        assertEquals(4 + 500000, config.currentInventory[WeaponType.BowFireArrow])
        assertEquals("com.obraro.legendsofraavana.brahmaarmourandfirearrow", config.orderID[purchase.orderId])
        assertTrue(activity.mainViewModel.purchaseQueryDone)
        assertTrue(savedJson().contains("\"currentBrahmaArmourInventory\":1002"))

        // Once the purchase has been granted, the message box pops up the notice that both armour
        // and arrows were bought.
        tap(R.id.message_box)
        assertEquals(View.VISIBLE, view<View>(R.id.message_box_popup_bar).visibility)
        assertEquals(HomeFragment.bothArmourAndArrowsHaveBeenPurchased,
            view<TextView>(R.id.popup_new_purchase_message).text.toString())
    }

    @Test
    fun signInFromTheCardShowsThePlayerAndCloudSyncSavesThenMergesTheSnapshot() {
        // Signed out before launch, so the sign-in card shows.
        StandInPlayGames.signedIn = false
        launch()
        assertEquals(View.VISIBLE, view<View>(R.id.play_game_sign_in_card).visibility)
        tap(R.id.button_sign_in)
        // After sign-in, the manual button carries the player's display name, and tapping it again
        // reports that sign-in is already done.
        assertEquals(StandInPlayGames.DISPLAY_NAME, view<Button>(R.id.button_manual_sign_in).text.toString())
        tap(R.id.button_manual_sign_in)
        assertEquals(activity.getString(R.string.authentication_already_done),
            view<TextView>(R.id.authentication_alert_dialog).text.toString())

        GameHelper.levelsJsonConfig!!.listOfLevelPassed!!.add(1)
        tap(R.id.sync_with_cloud)
        // The sync writes a snapshot file named with the player id under the app's files.
        val snapshot = File(activity.filesDir, "snapshots/LegendsOfRaavana1SavedGame2621993" + StandInPlayGames.PLAYER_ID)
        assertTrue(snapshot.readText().contains("\"listOfLevelPassed\":[1]"))

        // Another device has passed level 2 meanwhile: the next sync merges it into local progress,
        // and the cloud keeps its higher last passed level.
        snapshot.writeText(snapshot.readText().replace("\"listOfLevelPassed\":[1]", "\"listOfLevelPassed\":[1,2]")
            .replace(Regex("\"lastPassedLevel\":\\d+"), "\"lastPassedLevel\":2"))
        idle(4000)
        tap(R.id.sync_with_cloud)
        // The sync merges the two lists into {1, 2} and writes the merged state back, keeping
        // lastPassedLevel at 2.
        assertEquals(setOf(1, 2), GameHelper.levelsJsonConfig!!.listOfLevelPassed!!.toSet())
        assertTrue(snapshot.readText().contains("\"listOfLevelPassed\":[1,2]"))
        assertTrue(snapshot.readText().contains("\"lastPassedLevel\":2"))
    }

    @Test
    fun messageBoxShowsInventoryMissionBriefOpensAndClosesPrivacyLinkOpensTheBrowser() {
        launch()
        tap(R.id.message_box)
        // The popup shows the first-start stock: 3 armour and 4 arrows.
        assertEquals("3", view<TextView>(R.id.popup_armour_qty).text.toString())
        assertEquals("4", view<TextView>(R.id.popup_arrow_qty).text.toString())
        tap(R.id.message_box_container)
        assertEquals(View.GONE, view<View>(R.id.message_box_popup_bar).visibility)

        tap(R.id.button_mission_brief_)
        assertEquals(View.VISIBLE, view<View>(R.id.mission_brief_relative_container).visibility)
        tap(R.id.mission_brief_close_button)
        assertEquals(View.GONE, view<View>(R.id.mission_brief_relative_container).visibility)

        tap(R.id.privacy_policy_link)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(HomeFragment.privacyPolicyURI, intent.data.toString())
    }

    @Test
    fun homeShowsAtMostOneInterstitialPerView() {
        launch()
        var resumes = 0
        // Pauses and resumes up to 60 times until the first interstitial shows. If none ever
        // shows, the count stays 0 and the next assertion fails.
        while (StandInAds.interstitialsShown == 0 && resumes < 60) {
            controller.pause().resume()
            idle()
            resumes++
        }
        assertEquals(1, StandInAds.interstitialsShown)
        // Five more resume cycles must not raise the count above 1.
        repeat(5) { controller.pause().resume(); idle() }
        assertEquals(1, StandInAds.interstitialsShown)
    }
}
