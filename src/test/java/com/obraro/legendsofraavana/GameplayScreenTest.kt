/*
 * Robolectric tests of the gameplay screen. Each test enters a level the way a player does: it
 * taps Play and a level tile, then builds GameplayActivity from the intent that tap started. It
 * then drives the HUD fragment's views and its GameplayViewModel, checking each in turn against
 * the other. Because the level scenes never finish loading, rendererCompleted fires the surface
 * view's private completion callback by reflection to bring the HUD into its playing state.
 * openLevel must run before anything reads hud or vm, and stopGame stops the game application
 * after each test.
 */
package com.obraro.legendsofraavana

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jme3.app.Application
import com.jme3.system.AppSettings
import com.obraro.legendsofraavana.Adapters.WeaponListAdapter
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.GameHelper
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class GameplayScreenTest : UiTest() {
    private lateinit var game: ActivityController<GameplayActivity>
    private lateinit var hud: GamePlayFragment
    /**
     * A getter rather than a stored value, so it reads through hud each time. It is only usable
     * after openLevel has set hud.
     */
    private val vm get() = hud.gameplayViewModel

    /** From the level tile on, as a player gets there. */
    private fun openLevel(tile: Int) {
        launch()
        tap(R.id.button_play)
        tap(tile)
        // The intent the tile started is handed on, so the new activity receives the level chosen
        // on the home screen. setup() takes it through create, start and resume.
        game = Robolectric.buildActivity(GameplayActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        idle()
        // The HUD is looked up in the activity's container by id. The cast fails if another
        // fragment is there.
        hud = game.get().supportFragmentManager.findFragmentById(R.id.gameplay_activity_container_view) as GamePlayFragment
    }

    /** What the surface reports once the game's first frame has run (the missing scenes never let it get there). */
    private fun rendererCompleted() {
        // The callback field is private, so it is read by reflection with access turned on.
        val field = JmeSurfaceView::class.java.getDeclaredField("onRendererCompleted").apply { isAccessible = true }
        // The listener is called with the surface's own application and default settings, as if
        // the first frame had run.
        val app = hud.binding.jmeSurfaceView.legacyApplication as Application
        (field.get(hud.binding.jmeSurfaceView) as JmeSurfaceView.OnRendererCompleted).onRenderCompletion(app, AppSettings(true))
        idle()
    }

    /**
     * The touch lands at the view's centre unless x and y are given. Down time and event time are
     * the same instant, and meta state is 0.
     */
    private fun touch(view: View, action: Int, x: Float = view.width / 2f, y: Float = view.height / 2f) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @After
    fun stopGame() {
        // Guarded because a test can fail inside openLevel before hud is assigned. Stopping the
        // application ends the game's own threads between tests.
        if (::hud.isInitialized) hud.binding.jmeSurfaceView.legacyApplication?.stop()
    }

    @Test
    fun aLevelTileStartsTheGameForThatLevelAndTheMissingSceneLeavesTheScreenOpen() {
        openLevel(R.id.Level2)
        val app = hud.binding.jmeSurfaceView.legacyApplication as LegendsOfRaavana
        assertEquals(2, vm.currentLevel.value)
        // Waits until the game has a context that is still not created; the missing scene keeps it
        // there. The activity must stay open on the splash image with the loading message.
        waitFor { app.context != null && !app.context.isCreated }
        assertFalse(game.get().isFinishing)
        assertEquals(View.VISIBLE, hud.binding.splashScreenImage.visibility)
        assertEquals(game.get().getString(R.string.loading_game), hud.binding.gameNotification.text.toString())
    }

    @Test
    fun hudControlsWriteWhatTheGameReads() {
        openLevel(R.id.Level1)
        rendererCompleted()
        assertEquals(View.VISIBLE, hud.binding.gamePadView.visibility)

        val pad = hud.binding.gamePadView
        // A touch 10 pixels right of the pad's centre must give a positive x direction, and a
        // cancel must reset it to 0.
        touch(pad, MotionEvent.ACTION_DOWN, pad.width / 2f + 10f, pad.height / 2f)
        assertTrue(vm.analogPadDirection.x > 0f)
        touch(pad, MotionEvent.ACTION_CANCEL)
        assertEquals(0f, vm.analogPadDirection.x)
        touch(hud.binding.playerJumpButton, MotionEvent.ACTION_DOWN)
        assertTrue(vm.playerJumpButtonDown)

        touch(hud.binding.vfxThrowShootButton, MotionEvent.ACTION_DOWN)
        assertEquals(ShootType.VFXShoot, vm.shootType)
        assertTrue(vm.shootButtonDownDetected)
        touch(hud.binding.vfxThrowShootButton, MotionEvent.ACTION_UP)
        // Pending main-looper work runs before the release is checked.
        idle()
        assertFalse(vm.shootButtonDownDetected)
        // The shoot type is reset so the simple-shoot check does not rest on the VFX button's
        // earlier state.
        vm.shootType = ShootType.NONE
        touch(hud.binding.simpleShootButton, MotionEvent.ACTION_DOWN)
        assertTrue(vm.shootButtonDownDetected)
        touch(hud.binding.simpleShootButton, MotionEvent.ACTION_CANCEL)
        idle()
        assertFalse(vm.shootButtonDownDetected)

        // Each click flips the armour state, so two clicks end where the test started.
        hud.binding.playerArmourButton.performClick()
        assertTrue(vm.isArmourDonned)
        hud.binding.playerArmourButton.performClick()
        assertFalse(vm.isArmourDonned)
        hud.binding.playerMountButton.performClick()
        assertTrue(vm.requestToMount)
        // One click on camera pan sets both the toggle and the in-progress flag.
        hud.binding.cameraPan.performClick()
        assertTrue(vm.cameraPanClickedToggle)
        assertTrue(vm.cameraPanInProgress)
    }

    @Test
    fun pickingAWeaponFromTheListTakesOnlyWeaponsInStock() {
        openLevel(R.id.Level1)
        rendererCompleted()
        hud.binding.selectedWeaponItem.performClick()
        idle()

        // With a stock of 0 the click is refused and the current weapon stays SIMPLEMACE. After
        // the stock is raised to 7, the same click selects the weapon, flags the change and shows
        // 7 on the selected item.
        vm.updateAnyWeaponQuantity(0, WeaponType.BowFireArrow)
        weaponRow(WeaponType.BowFireArrow)!!.performClick()
        assertEquals(WeaponType.SIMPLEMACE, vm.currentWeapon!!.weaponType)
        vm.updateAnyWeaponQuantity(7, WeaponType.BowFireArrow)
        weaponRow(WeaponType.BowFireArrow)!!.performClick()
        idle()
        assertEquals(WeaponType.BowFireArrow, vm.currentWeapon!!.weaponType)
        assertTrue(vm.weaponHasChanged)
        assertEquals("7", hud.binding.selectedWeaponItemQuantity.text.toString())
    }

    @Test
    fun whatTheGameReportsReachesTheHud() {
        openLevel(R.id.Level1)
        rendererCompleted()
        // The invalidation flag is cleared first, so the later check proves that the health update
        // itself caused a redraw.
        shadowOf(hud.binding.playerHealthBars).clearWasInvalidated()
        vm.setCurrentPlayerHealthScore(40, 60)
        idle()
        assertTrue(shadowOf(hud.binding.playerHealthBars).wasInvalidated())
        vm.setTextNotification("Boss is near")
        idle()
        assertEquals("Boss is near", hud.binding.gameNotification.text.toString())
        assertEquals(View.VISIBLE, hud.binding.gameNotification.visibility)

        // The dead flag is set back to false so that the later mission-complete message is not
        // mixed with the failure.
        vm.isPlayerDeadLiveData.value = true
        idle()
        assertEquals(game.get().getString(R.string.mission_failed), hud.binding.missionSuccessNotification.text.toString())
        vm.isPlayerDeadLiveData.value = false

        // The weapon list is opened so its rows exist for weaponRow.
        hud.binding.selectedWeaponItem.performClick()
        // The collectible is set before the level-complete flag, so the completion grants 3
        // FireArrow2.
        vm.collectibleWeaponType = Pair(WeaponType.FireArrow2, 3)
        vm.levelCompletedTransitionInProgress.value = true
        idle()
        assertEquals(game.get().getString(R.string.mission_complete), hud.binding.missionSuccessNotification.text.toString())
        assertEquals(3, vm.currentWeaponInventory.value!![WeaponType.FireArrow2]!!.quantity)
        waitFor { weaponRow(WeaponType.FireArrow2) != null }
        vm.updateAnyWeaponQuantity(6, WeaponType.FireArrow2)
        idle()
        assertEquals("6", weaponRow(WeaponType.FireArrow2)!!.findViewById<TextView>(R.id.weaponListItemQuantity).text.toString())
        // After 3 seconds the notification has moved on to the loading message. Any non-empty
        // start of GameplayViewModel.levelLoadingMessage passes, so text that is only partly shown
        // is accepted.
        idle(3000)
        val loading = hud.binding.missionSuccessNotification.text.toString()
        assertTrue(loading, loading.isNotEmpty() && GameplayViewModel.levelLoadingMessage.startsWith(loading))
        vm.levelCompletedTransitionInProgress.value = false

        vm.updateCurrentWeaponQuantity(0)
        idle()
        assertEquals("0", hud.binding.selectedWeaponItemQuantity.text.toString())
        // The armour count must reach the shared config in GameHelper, not only the view model.
        vm.setArmourQuantity(9)
        idle()
        assertEquals(9, GameHelper.levelsJsonConfig!!.currentBrahmaArmourInventory)
    }

    @Test
    fun backAsksToWaitWhileLoadingThenToExitAndPausingSaves() {
        openLevel(R.id.Level1)
        game.get().onBackPressedDispatcher.onBackPressed()
        // The back dialog depends on whether the first frame has been reported: "PLEASE WAIT.. "
        // before it and "EXIT GAME ?" after it.
        assertEquals("PLEASE WAIT.. ", title(ShadowDialog.getLatestDialog() as AlertDialog))
        rendererCompleted()
        game.get().onBackPressedDispatcher.onBackPressed()
        assertEquals("EXIT GAME ?", title(ShadowDialog.getLatestDialog() as AlertDialog))

        GameHelper.levelsJsonConfig!!.listOfLevelPassed!!.add(1)
        // Pausing the activity must write the config, including progress added just before.
        game.pause()
        assertTrue(savedJson().contains("\"listOfLevelPassed\":[1]"))
    }

    /**
     * Only rows the RecyclerView has laid out are searched, so a row that is not yet attached
     * gives null. That is why a test waits for its row before using it.
     */
    private fun weaponRow(type: WeaponType): View? = hud.binding.weaponListRecyclerView.let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { (list.getChildViewHolder(it) as WeaponListAdapter.WeaponListViewHolder).currentWeaponItem?.weaponType == type }
    }

    /**
     * Reads the title from AppCompat's alertTitle view inside the dialog.
     */
    private fun title(dialog: AlertDialog) =
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
}
