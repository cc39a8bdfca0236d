/*
 * Base for Robolectric UI tests on a landscape 800 by 400 dp screen. Before each test it clears
 * GameHelper's loaded config, sign-in fields and auto sign-in counter, and resets the
 * StandInBilling, StandInAds and StandInPlayGames controllers. A test then calls launch, which
 * creates, starts and resumes MainActivity and runs the main looper. Later helpers act on that
 * same activity and idle the looper after each action.
 */
package com.obraro.legendsofraavana

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.android.billingclient.api.StandInBilling
import com.google.android.gms.ads.StandInAds
import com.google.android.gms.games.StandInPlayGames
import com.obraro.legendsofraavana.game.GameHelper
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** Starts MainActivity as the launcher does, with the stand-ins and GameHelper's state reset. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
abstract class UiTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    /**
     * These values live on GameHelper itself rather than on an activity, so each test clears them
     * before launching.
     */
    @Before
    fun resetState() {
        GameHelper.levelsJsonConfig = null
        GameHelper.gameStateJsonFromSnapShot = null
        GameHelper.gamePlayerID = null
        GameHelper.gamePlayerDisplayName = null
        GameHelper.autoSignInAttemptCounter = 0
        StandInBilling.reset()
        StandInAds.reset()
        StandInPlayGames.reset()
    }

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    fun idle(millis: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Idles the main looper until [done], for answers that come back from a background dispatcher. */
    fun waitFor(done: () -> Boolean) {
        // Polls at most 100 times, each with 100 ms of looper time and 50 ms of real sleep so the
        // background thread can answer. If done never turns true it returns quietly, and the
        // caller's assertion has to catch that.
        repeat(100) {
            idle(100)
            if (done()) return
            Thread.sleep(50)
        }
    }

    fun fragment(): Fragment = activity.supportFragmentManager
        .findFragmentById(R.id.nav_host_fragment_content_main)!!.childFragmentManager.primaryNavigationFragment!!

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun tap(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /** The save file as GameHelper writes it: Base64 of AES, decrypted with the game's own key. */
    fun savedJson(): String {
        val text = File(activity.filesDir, "LevelConfiguration.txt").readText()
        return GameHelper.decryptString(text, GameHelper.encryptionKey!!)!!
    }
}
