/*
 * Builds a level-select screen of thirteen level buttons and keeps their locked, open or passed
 * look in step with the shared progress in GameHelper.levelsJsonConfig. Levels 1 to 8 and level 9
 * use keys 1 to 9, and the four level-9 sub-buttons use keys 10 to 13 in the progress list and the
 * lock rules. onViewCreated loads the config if it is absent and wires each button's tap. onResume
 * derives lastPassedLevel and lastPassedSubLevel from the highest passed key, then shows a tick on
 * passed levels and sends every other key through isButtonLocked. A tap disables and animates the
 * button, then navigates to gameplay after a short delay, and the next onResume restores its scale
 * and label.
 */
package com.obraro.legendsofraavana

import android.animation.Animator
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.obraro.legendsofraavana.Interfaces.FragmentAbstract
import com.obraro.legendsofraavana.databinding.FragmentGameLevelBinding
import com.obraro.legendsofraavana.game.GameHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.content.Context
import android.util.TypedValue

/**
 * Depends on GameHelper.levelsJsonConfig being shared mutable state; this fragment both reads it
 * and writes lastPassedLevel, lastPassedSubLevel and listOfLevelPassed into it.
 */
class GameLevelFragment : FragmentAbstract() {
    override var currentAnimator: Animator? = null
    private var _binding: FragmentGameLevelBinding? = null
    /**
     * Limits the interstitial to one per view. It is cleared in onViewCreated and onDestroyView,
     * so a recreated view may show another ad, but repeated onResume calls on the same view do
     * not.
     */
    private var shownInterAdOnceBoolean: Boolean = false
    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        _binding = FragmentGameLevelBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs only while the config is null, so state that is already loaded is not read again
        // each time the view is created.
        if (GameHelper.levelsJsonConfig == null) {
            GameHelper.onGameLoadGameState(requireContext(), arrayOf("LevelConfiguration.txt"))
        }
        // configure Levels Lock and Level Buttons
        configureButtonsClickListener(
            binding.Level1TickOrLockMark,
            binding.Level1,
            binding.Level1Text,
            1
        )

        configureButtonsClickListener(
            binding.Level2TickOrLockMark,
            binding.Level2,
            binding.Level2Text,
            2
        )

        configureButtonsClickListener(
            binding.Level3TickOrLockMark,
            binding.Level3,
            binding.Level3Text,
            3
        )
        configureButtonsClickListener(
            binding.Level4TickOrLockMark,
            binding.Level4,
            binding.Level4Text,
            4
        )
        configureButtonsClickListener(
            binding.Level5TickOrLockMark,
            binding.Level5,
            binding.Level5Text,
            5
        )
        configureButtonsClickListener(
            binding.Level6TickOrLockMark,
            binding.Level6,
            binding.Level6Text,
            6
        )
        configureButtonsClickListener(
            binding.Level7TickOrLockMark,
            binding.Level7,
            binding.Level7Text,
            7
        )
        configureButtonsClickListener(
            binding.Level8TickOrLockMark,
            binding.Level8,
            binding.Level8Text,
            8
        )
        configureButtonsClickListener(
            binding.Level9TickOrLockMark,
            binding.Level9,
            binding.Level9Text,
            9,
            delayTime = 150
        )
        // Sub-buttons pass level 9 with sub-levels 1 to 4 as navigation arguments, while the
        // progress list and isButtonLocked refer to the same buttons as keys 10 to 13.
        configureButtonsClickListener(
            binding.Level9Sub1TickOrLockMark,
            binding.Level9Sub1,
            binding.Level9Sub1Text,
            9,
            1,
        )
        configureButtonsClickListener(
            binding.Level9Sub2TickOrLockMark,
            binding.Level9Sub2,
            binding.Level9Sub2Text,
            9,
            2,
        )
        configureButtonsClickListener(
            binding.Level9Sub3TickOrLockMark,
            binding.Level9Sub3,
            binding.Level9Sub3Text,
            9,
            3,
        )
        configureButtonsClickListener(
            binding.Level9Sub4TickOrLockMark,
            binding.Level9Sub4,
            binding.Level9Sub4Text,
            9,
            4,
        )
        // Starts each new view with the ad still allowed once, so onResume can show one.
        shownInterAdOnceBoolean = false
        // Level 1 is never locked, so its mark starts at the small 40x20 sdp tick size that
        // onResume uses for passed levels.
        binding.Level1TickOrLockMark.layoutParams.width =
            resources.getDimension(com.intuit.sdp.R.dimen._40sdp).toInt()
        binding.Level1TickOrLockMark.layoutParams.height =
            resources.getDimension(com.intuit.sdp.R.dimen._20sdp).toInt()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // Cleared together with the binding, so the next view starts with the ad allowed again.
        shownInterAdOnceBoolean = false
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Raises stored progress to match the highest passed key. For example, [1,2,5] gives 5,
        // and lastPassedLevel becomes 5 if it was lower. A maximum outside 1 to 13 on a non-empty
        // list changes nothing.
        GameHelper.levelsJsonConfig?.listOfLevelPassed?.let { levelsPassedList ->
            val levelNumber = levelsPassedList.maxOrNull()
            if (levelNumber != null && levelNumber in 1..13) {
                GameHelper.levelsJsonConfig?.let { levelsJsonConfig ->
                    levelsJsonConfig.lastPassedLevel?.let { lastPassedLevel ->
                        if (levelNumber < 9) {
                            if (lastPassedLevel.get() < levelNumber) {
                                lastPassedLevel.set(levelNumber)
                            }
                        } else {
                            // Any key from 9 up pins lastPassedLevel to exactly 9, so a larger
                            // stored value would be brought down to 9.
                            if (lastPassedLevel.get() != 9) {
                                lastPassedLevel.set(9)
                            }
                            // Maps keys to sub-levels: key 10 gives 1 and key 13 gives 4. For
                            // example, [1..9, 11] sets lastPassedLevel to 9 and raises
                            // lastPassedSubLevel to 2.
                            val subLevel = levelNumber - 9
                            GameHelper.levelsJsonConfig?.lastPassedSubLevel?.let { lastPassedSubLevel ->
                                if (lastPassedSubLevel.get() < subLevel) {
                                    lastPassedSubLevel.set(subLevel)
                                }
                            }
                        }
                    }

                }
            } else if (levelNumber == null || levelsPassedList.isEmpty()) {
                // An empty passed list resets lastPassedLevel to 0.
                GameHelper.levelsJsonConfig?.lastPassedLevel?.set(0)
            }
        }
        // Map to manage buttons and their click listeners
        val buttonList = mutableMapOf(
            1 to Pair(binding.Level1TickOrLockMark, binding.Level1),
            2 to Pair(binding.Level2TickOrLockMark, binding.Level2),
            3 to Pair(binding.Level3TickOrLockMark, binding.Level3),
            4 to Pair(binding.Level4TickOrLockMark, binding.Level4),
            5 to Pair(binding.Level5TickOrLockMark, binding.Level5),
            6 to Pair(binding.Level6TickOrLockMark, binding.Level6),
            7 to Pair(binding.Level7TickOrLockMark, binding.Level7),
            8 to Pair(binding.Level8TickOrLockMark, binding.Level8),
            9 to Pair(binding.Level9TickOrLockMark, binding.Level9),
            10 to Pair(binding.Level9Sub1TickOrLockMark, binding.Level9Sub1),
            11 to Pair(binding.Level9Sub2TickOrLockMark, binding.Level9Sub2),
            12 to Pair(binding.Level9Sub3TickOrLockMark, binding.Level9Sub3),
            13 to Pair(binding.Level9Sub4TickOrLockMark, binding.Level9Sub4)
        )
        //if levelPassed is missing get it from snapshot
        if (GameHelper.levelsJsonConfig?.listOfLevelPassed == null){
            // Copies the snapshot list only when levelsJsonConfig exists; if the config itself is
            // null, the safe call assigns nothing and the default locking below does not run
            // either.
            if (GameHelper.gameStateJsonFromSnapShot?.listOfLevelPassed != null){
                GameHelper.gameStateJsonFromSnapShot?.listOfLevelPassed?.let{ levelPassedFromSnapShot ->
                    GameHelper.levelsJsonConfig?.listOfLevelPassed = levelPassedFromSnapShot
                }
            }else{
                //no progress known: only the first row stays unlocked
                for (levelNumber in 1..buttonList.values.size) {
                    // Iterates keys 1 to 13, since the map holds 13 entries. Keys above 4 get the
                    // large 90x40 sdp lock with no gravity, and keys 1 to 4 stay enabled with
                    // their mark hidden.
                    buttonList[levelNumber]?.let { (levelTickMark, levelButton) ->

                        if (levelNumber > 4) {
                            levelButton.isEnabled = false
                            levelTickMark.visibility = View.VISIBLE
                            levelTickMark.layoutParams.width = levelTickMark.resources
                                .getDimension(com.intuit.sdp.R.dimen._90sdp).toInt()
                            levelTickMark.layoutParams.height = levelTickMark.resources
                                .getDimension(com.intuit.sdp.R.dimen._40sdp).toInt()
                            (levelTickMark.layoutParams as FrameLayout.LayoutParams).gravity =
                                Gravity.NO_GRAVITY
                            levelTickMark.setImageDrawable(
                                ResourcesCompat.getDrawable(
                                    levelTickMark.resources,
                                    R.drawable.lock,
                                    null
                                )
                            )
                        } else {
                            levelButton.isEnabled = true
                            levelTickMark.visibility = View.GONE
                        }
                    }

                }
            }
        }
        // Process the list of levels passed
        GameHelper.levelsJsonConfig?.listOfLevelPassed?.let { levelsPassedList ->



            for (levelNumber in levelsPassedList) {
                // Keys outside 1 to 13 are skipped and have no button.
                if (levelNumber in 1..13) {
                    // A passed level gets an enabled button and a small 40x20 sdp tick pinned to
                    // the top-end corner of its frame.
                    buttonList[levelNumber]?.let { (levelTickMark, levelButton) ->
                        levelButton.isEnabled = true
                        levelTickMark?.let {
                            it.isEnabled = true
                            it.visibility = View.VISIBLE
                            it.layoutParams.width =
                                it.resources.getDimension(com.intuit.sdp.R.dimen._40sdp).toInt()
                            it.layoutParams.height =
                                it.resources.getDimension(com.intuit.sdp.R.dimen._20sdp).toInt()
                            (it.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.TOP or Gravity.END
                            it.setImageDrawable(
                                ResourcesCompat.getDrawable(
                                    it.resources,
                                    R.drawable.outline_check_circle_24, null
                                )
                            )
                        }
                    }
                    // Removing the key leaves only unpassed buttons for the loop below. A
                    // duplicate key finds no entry the second time, so it is skipped.
                    buttonList.remove(levelNumber)
                }
            }

            // Loop through the remaining buttons to handle unclicked levels
            for ((key, value) in buttonList) {
                // Uses the same lock styling as the no-progress default path.
                if (isButtonLocked(key)) {
                    value.second.isEnabled = false
                    value.first.visibility = View.VISIBLE
                    value.first.layoutParams.width =
                        value.first.resources.getDimension(com.intuit.sdp.R.dimen._90sdp).toInt()
                    value.first.layoutParams.height =
                        value.first.resources.getDimension(com.intuit.sdp.R.dimen._40sdp).toInt()
                    (value.first.layoutParams as FrameLayout.LayoutParams).gravity =
                        Gravity.NO_GRAVITY
                    value.first.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            value.first.resources,
                            R.drawable.lock,
                            null
                        )
                    )
                } else {
                    // Open but unpassed levels are enabled and show no mark.
                    value.second.isEnabled = true
                    value.first.visibility = View.GONE
                }
            }
        }
        // Restores full scale on every resume, since a tap leaves the button in its press
        // animation.
        resetButtonParam(binding.Level1)
        resetButtonParam(binding.Level2)
        resetButtonParam(binding.Level3)
        resetButtonParam(binding.Level4)
        resetButtonParam(binding.Level5)
        resetButtonParam(binding.Level6)
        resetButtonParam(binding.Level7)
        resetButtonParam(binding.Level8)
        resetButtonParam(binding.Level9)
        resetButtonParam(binding.Level9Sub1)
        resetButtonParam(binding.Level9Sub2)
        resetButtonParam(binding.Level9Sub3)
        resetButtonParam(binding.Level9Sub4)
        // Puts back the labels that the click listener replaced with the pressed text.
        binding.Level1Text.text = this.resources.getText(R.string.Level1)
        binding.Level2Text.text = this.resources.getText(R.string.Level2)
        binding.Level3Text.text = this.resources.getText(R.string.Level3)
        binding.Level4Text.text = this.resources.getText(R.string.Level4)
        binding.Level5Text.text = this.resources.getText(R.string.Level5)
        binding.Level6Text.text = this.resources.getText(R.string.Level6)
        binding.Level7Text.text = this.resources.getText(R.string.Level7)
        binding.Level8Text.text = this.resources.getText(R.string.Level8)
        binding.Level9Text.text = this.resources.getText(R.string.Level9Sub0)
        binding.Level9Sub1Text.text = this.resources.getText(R.string.Level9Sub1)
        binding.Level9Sub2Text.text = this.resources.getText(R.string.Level9Sub2)
        binding.Level9Sub3Text.text = this.resources.getText(R.string.Level9Sub3)
        binding.Level9Sub4Text.text = this.resources.getText(R.string.Level9Sub4)

        // Ads are handled only when the host is MainActivity. The flag is set only after an ad is
        // actually shown, so when no cached ad is ready, the next resume tries again.
        val activityInstance = activity
        if (activityInstance is MainActivity) {
            activityInstance.hideStatusDialog()
            if (!shownInterAdOnceBoolean) {
                // show ads if provided
                val ad = activityInstance.getNonBusyInterstitialAdFromCache()
                if (ad != null) {
                    activityInstance.showInterstitial(ad)
                    shownInterAdOnceBoolean = true
                }
            }
        }

    }


    /**
     * Sets both axes back to scale 1 on the given view.
     */
    override fun resetButtonParam(button: View) {
        button.scaleY = 1F
        button.scaleX = 1F
    }

    /**
     * Adds nothing to the base class behaviour and only forwards the arguments.
     */
    override fun configureButtonAnimation(
        view: View,
        shouldRestart: Boolean,
        shouldTurnOnProgress: Boolean,
        duration: Long
    ) {
        super.configureButtonAnimation(view, shouldRestart, shouldTurnOnProgress, duration)
    }

    /**
     * Wires one level button. The tap disables it, swaps in the pressed label and starts the
     * animation at once, while a coroutine in lifecycleScope waits delayTime milliseconds and then
     * navigates with the arguments (false, levelNumber, subLevel).
     */
    private fun configureButtonsClickListener(
        levelLockTickImageButton: ImageButton,
        levelImageButton: ImageButton,
        levelImageButtonText: TextView,
        levelNumber: Int,
        subLevel: Int = 0,
        delayTime: Long = 150
    ) {
        levelImageButton.setOnClickListener { view ->
            lifecycleScope.launch {
                delay(delayTime)
                val lastPassedLevel = GameHelper.levelsJsonConfig?.lastPassedLevel?.get() ?: 1
                val lastPassedSubLevel = GameHelper.levelsJsonConfig?.lastPassedSubLevel?.get() ?: 0
                findNavController().navigate(
                    GameLevelFragmentDirections.actionGameLevelFragmentToGamePlayActivity(
                        false,
                        levelNumber,
                        subLevel
                    )
                )
            }

            // Disabling the button right away blocks a second tap during the delay. onResume
            // decides again whether the button is enabled.
            levelImageButton.isEnabled = false
            levelImageButtonText.text = resources.getText(R.string.button_pressed)

            configureButtonAnimation(view)
        }
    }

    /**
     * Decides whether an unpassed key (5 to 13) shows as locked. A key stays open if it has been
     * passed or if it falls in the window of lastLevelUnlocked and the key after it. Otherwise the
     * key's row decides: a row opens only when all earlier required keys have been passed.
     */
    private fun isButtonLocked(levelNumber: Int): Boolean {

        // Keys 1 to 4 form the first row and are never locked.
        if (levelNumber <= 4)
            return false
        // Extract data from levelsJsonConfig safely
        val lastPassedLevel = GameHelper.levelsJsonConfig?.lastPassedLevel?.get() ?: 1
        val lastPassedSubLevel = GameHelper.levelsJsonConfig?.lastPassedSubLevel?.get() ?: 0
        val listOfLevelPassed = GameHelper.levelsJsonConfig?.listOfLevelPassed ?: listOf()

        // Determine the last level unlocked, considering sub-levels if the last level is 9 or above
        val lastLevelUnlocked = if (lastPassedLevel >= 9) lastPassedLevel + lastPassedSubLevel else lastPassedLevel
        // At key 12, for example 9 plus 3, the sequential window is skipped, so only passed keys
        // and key 12 itself stay open. Key 13 falls through to the row check.
        if (lastLevelUnlocked  == 12){
            if (listOfLevelPassed.contains(levelNumber) || levelNumber == 12)
                return false
        } else {
            // Check if the current level has already been passed
            if (listOfLevelPassed.contains(levelNumber)) {
                return false
            }

            // Sequential Unlock: the last unlocked level and the one after it stay open
            if (lastLevelUnlocked <= levelNumber && levelNumber <= lastLevelUnlocked + 1) {
                return false
            }
        }

        // Determine the row of the level (1-based index)
        var levelRow = levelNumber / 4
        if (levelNumber % 4 != 0) {
            levelRow++
        }

        // Determine if the current row is locked based on the levels passed
        var isRowLocked = when (levelRow) {
            // Row 2 (keys 5 to 8) opens once keys 1 to 4 have all been passed. For example, with
            // [1,2,3,4] passed, key 7 is open even outside the sequential window.
            2 -> listOfLevelPassed.isEmpty() || !listOfLevelPassed.containsAll(setOf(1, 2, 3, 4))
            // Row 3 (keys 9 to 12) needs keys 5 to 8 passed. Row 4 (key 13) needs every key from 1
            // to 12.
            3 -> listOfLevelPassed.isEmpty() || !listOfLevelPassed.containsAll(setOf(5, 6, 7, 8))
            4 -> !listOfLevelPassed.containsAll((1..12).toSet())
            else -> true
        }

        return levelRow != 1 && isRowLocked  // Level locked if the row is locked (except first row)
    }



}

/**
 * Converts dp to pixels using the display density. For example, at density 2.0, 10 dp gives 20 px.
 */
fun Context.toPx(dp: Int): Float{
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP ,
        dp.toFloat() ,
        resources.displayMetrics
    )
}

/**
 * Divides pixels by densityDpi over 160, with densityDpi turned into a float first so the division
 * is not an integer one. For example, at 320 dpi the factor is 2, so 40 px gives 20 dp.
 */
fun Context.toDp(px: Float): Float{
    val dpi: Float = resources.displayMetrics.densityDpi.toFloat()
    return px / (dpi / 160)
}
