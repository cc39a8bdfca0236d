/*
 * Hosts the gameplay screen in landscape and full screen, keeps the screen on, and reads the level
 * and sub-level numbers from its navigation arguments. Pause and stop save the game state to
 * LevelConfiguration.txt through GameHelper. The savedOnPause and isGameSaved flags stop onStop
 * from repeating a save that onPause or closeGame already made. stopTime marks when the activity
 * went to the background, and onResume closes the game once more than 300 seconds have passed.
 * Back presses open a confirmation dialog whose OK button calls closeGame, which tears down the
 * hosted GamePlayFragment, saves, and ends the process.
 */
package com.obraro.legendsofraavana

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import androidx.navigation.navArgs
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp

import com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces.ActivityFragmentErrorDialog
import com.obraro.legendsofraavana.databinding.ActivityGameplayBinding
import com.obraro.legendsofraavana.game.GameHelper

import java.util.Date

import kotlin.system.exitProcess
import kotlinx.coroutines.cancelChildren

class GameplayActivity : AppCompatActivity() , ActivityFragmentErrorDialog {

    private lateinit var binding: ActivityGameplayBinding
    private val args : GameplayActivityArgs by navArgs()
    /**
     * Both level values are read from args once, on first access, and then cached.
     */
    val clickedLevel : Int by lazy { args.LevelNumber }
    val subLevelclicked : Int by lazy { args.SubLevelNumber }

    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Seconds since the epoch, starting at construction and reset on each stop. onResume measures
     * the time spent in the background from it.
     */
    private var stopTime : Long = Date().time / 1000
    /**
     * Set by the dialog's Cancel button so that the onResume call which follows skips the timeout
     * check.
     */
    private var cancelPressed : Boolean = false
    /**
     * True after onPause has saved, so onStop does not save the same state a second time.
     */
    private var savedOnPause : Boolean = false
    /**
     * True after closeGame has saved. It blocks both the pause save and the stop save.
     */
    private var isGameSaved : Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        // Requested before super.onCreate and before any layout is inflated.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        super.onCreate(savedInstanceState)

        // remove title
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        // let the layout extend beyond the screen edges
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        // Don't get locked out
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        binding = ActivityGameplayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Hidden system bars come back only briefly on an edge swipe.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        // The listener always hands the insets on to default handling, whether or not any bars are
        // visible.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view: View, windowInsets: WindowInsetsCompat ->

            if (windowInsets.isVisible(WindowInsetsCompat.Type.navigationBars())
                || windowInsets.isVisible(WindowInsetsCompat.Type.statusBars())) {
                // Visible system bars need no extra handling.
            }

            ViewCompat.onApplyWindowInsets(view, windowInsets)
        }
        setSupportActionBar(binding.toolbar)
        // The toolbar becomes the support action bar and is then hidden.
        supportActionBar?.hide()
        savedOnPause = false
        isGameSaved = false
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {

        // The callback tied to this activity is active while it is at least started and is removed
        // when it is destroyed.
        onBackPressedDispatcher.addCallback(this,object : OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                handlePauseAndBackPress()
            }
        })
        savedOnPause = false
        isGameSaved = false
        cancelPressed = false
        return super.onCreateView(name, context, attrs)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }
    override fun onResume() {
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        // Close the game when it stayed in the background for more than five minutes.
        val currentTime = Date().time / 1000
        // Example: stopped at 1000 s and resumed at 1301 s gives 301 > 300, so the game closes.
        // Resuming at 1300 s only resets stopTime. After Cancel in the dialog the check is skipped
        // and the timer restarts.
        if (cancelPressed== false && (currentTime-stopTime) > 300) {
            closeGame()
        }else{
            stopTime = currentTime
        }
        // The flags are cleared so that the next pause or stop saves again.
        cancelPressed = false
        savedOnPause = false
        isGameSaved = false
        super.onResume()
    }

    override fun onStop() {
        // Skipped when onPause or closeGame has already saved.
        if (savedOnPause == false && isGameSaved == false) {
            GameHelper.saveGameStateOnPause(this, "LevelConfiguration.txt")
        }
        // Marks the start of the background period that onResume measures.
        stopTime = Date().time / 1000
        super.onStop()
    }

    override fun onPause() {
        if(isGameSaved == false) {
            GameHelper.saveGameStateOnPause(this, "LevelConfiguration.txt")
            savedOnPause = true
        }
        super.onPause()
    }
    override fun onDestroy() {
        super.onDestroy()
    }

    private fun closeGame(){
        if(binding.gameplayActivityContainerView!= null) {
            // The cast gives null when the container holds no fragment, and it throws if the
            // container holds a fragment of another type.
            val gameplayFragment = binding.gameplayActivityContainerView.getFragment<Fragment>() as GamePlayFragment?
            if (gameplayFragment != null) {
                // The legacy application is stopped and destroyed, and the fragment's
                // lifecycleScope children are cancelled, before the final save.
                gameplayFragment.stopLegacyApplication()
                gameplayFragment.destroyLegacyApplication()
                gameplayFragment.lifecycleScope.coroutineContext.cancelChildren()
                binding.gameplayActivityCloseDialogBox.visibility= View.VISIBLE
                GameHelper.saveGameStateOnPause(this, "LevelConfiguration.txt")
                // Marks the state as saved, so any onPause or onStop that still runs skips its own
                // save.
                isGameSaved = true
                binding.gameplayActivityCloseDialogBox.visibility= View.GONE
                // Both branches exit with status 0. The counter is incremented below 1000 and
                // reset to 0 once it reaches 1000.
                if (GameHelper.systemExitCounter < 1000) {
                    GameHelper.systemExitCounter = GameHelper.systemExitCounter+1
                    exitProcess(0)
                } else {
                    GameHelper.systemExitCounter = 0
                    exitProcess(0)
                }
            }
        }
    }
    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_content_main)
        // The configuration is rebuilt from the current graph on every up action. The superclass
        // handles up when the controller cannot.
        appBarConfiguration = AppBarConfiguration(navController.graph)
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }

    private fun handlePauseAndBackPress() {
        if(binding.gameplayActivityContainerView!= null){
            val gameplayFragment = binding.gameplayActivityContainerView.getFragment<Fragment>() as GamePlayFragment?

            if (gameplayFragment!= null){
                // While the renderer is still loading, the dialog only shows a message and has no
                // buttons.
                val exitGameAlert = if (gameplayFragment.isRendererLoaded) {
                    val alertDialogBuilder = AlertDialog.Builder(this@GameplayActivity)
                    alertDialogBuilder.apply {
                        setMessage("Are you sure you want to quit game ?")
                        setTitle("EXIT GAME ?")
                        setPositiveButton("OK") { dialogInterface, _ ->
                            cancelPressed = false
                            closeGame()
                            dialogInterface.dismiss()}
                        setNegativeButton("Cancel") { _, _ ->
                            cancelPressed = true
                            onResume()
                        }
                        create()
                    }
                } else {
                    val alertDialogBuilder = AlertDialog.Builder(this@GameplayActivity)
                    alertDialogBuilder.apply {
                        setMessage("Game is loading wait... Back pressed disable until scene loaded.")
                        setTitle("PLEASE WAIT.. ")
                        create()
                    }
                }
                // apply returns the builder, so show() builds the dialog and displays it.
                exitGameAlert.show()
            }
        }
    }
}
