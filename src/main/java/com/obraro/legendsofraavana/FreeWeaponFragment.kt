/*
 * Shows a screen where the player watches a rewarded ad to receive Brahma armour or fire arrows,
 * and credits the reward into GameHelper.levelsJsonConfig. Each button calls showRewardedAds with
 * the host MainActivity, which takes a cached ad, installs a full-screen callback and shows it.
 * The reward lambda updates the inventory and stores a text in successMessage, and the dismiss
 * callback later passes that text to initiateErrorMessageDialog. successMessage is the state these
 * callbacks share, so it is cleared at the start of each attempt. While the screen is open the
 * device may rotate, and landscape is forced again once its view is destroyed.
 */
package com.obraro.legendsofraavana

import android.animation.Animator
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.obraro.legendsofraavana.Interfaces.FragmentAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces.ActivityFragmentErrorDialog
import com.obraro.legendsofraavana.databinding.FragmentFreeWeaponBinding
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.GameHelper
import kotlin.math.max

/**
 * The host must be MainActivity, because the click handlers and onResume cast requireActivity() to
 * it.
 */
class FreeWeaponFragment : FragmentAbstract(), ActivityFragmentErrorDialog {

    private var _binding: FragmentFreeWeaponBinding? = null
    /**
     * Throws if read before onCreateView has set _binding, including from the dialog code reached
     * by the ad callbacks.
     */
    private val binding get() = _binding!!
    private var adWatchCounter = 0
    /**
     * Set by the reward lambda and read by the dismiss callback; null means there is nothing to
     * report.
     */
    private var successMessage: String? = null
    override var currentAnimator: Animator? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lifts any orientation lock while this screen is open; onDestroyView sets landscape
        // again.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding= FragmentFreeWeaponBinding.inflate(inflater, container, false)

        binding.rewardedArmourAdButton.setOnClickListener {
            buttonClickConfigureWithColour(50L, it, R.color.gold_bright, R.color.translucent)
            // Asks for armour_rewarded_qty (5) pieces; showRewardedAds lowers this to the ad's own
            // reward amount if that is smaller.
            showRewardedAds((requireActivity() as MainActivity?)!!, WeaponType.BRAHMAARMOUR, armour_rewarded_qty)
        }

        binding.rewardedFireArrowAdButton.setOnClickListener {
            buttonClickConfigureWithColour(50L, it, R.color.gold_bright, R.color.translucent)
            // Asks for arrow_rewarded_qty (6) arrows, subject to the same clamp.
            showRewardedAds((requireActivity() as MainActivity?)!!, WeaponType.BowFireArrow, arrow_rewarded_qty)
        }

        return binding.root
    }

    override fun onResume() {
        // After resuming, asks MainActivity to refresh its ad cache and hide its status dialog.
        super.onResume()
        (requireActivity() as MainActivity).updateAdCacheIfNeeded()
        (requireActivity() as MainActivity).hideStatusDialog()
    }

    override fun onPause() {
        // Writes the game state to LevelConfiguration.txt on every pause, before the superclass
        // handles it.
        GameHelper.saveGameStateOnPause(requireContext(), "LevelConfiguration.txt")
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    /**
     * Shows nothing unless the fragment is at least STARTED, so a callback arriving after the
     * screen is stopped does no UI work; runOnUiThread lets it be called from any thread.
     */
    fun initiateErrorMessageDialog(msg: String = "WeaponAdded")
    {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        {
            requireActivity().runOnUiThread {
                // The weapon_added text is passed with msg, 3500L, lifecycleScope and the two
                // dialog views to the interface's overload.
                val message = resources.getText(R.string.weapon_added).toString()
                initiateErrorMessageDialog(
                    msg, message, 3500L,
                    lifecycleScope, binding.purchaseStatusDialogBox, binding.purchaseAlertDialog)
            }
        }
    }

    /**
     * When MainActivity has no free ad, nothing is shown and the failure text goes to
     * initiateErrorMessageDialog instead.
     */
    fun showRewardedAds(_activity: MainActivity, rewardType: WeaponType, rewardQty: Int = 1) {
        val adHolder = _activity.getNonBusyRewardedAdToDisplay()
        // Cleared first so text from an earlier ad is never shown after this one.
        successMessage = null
        if(adHolder!=null){
            var qty = rewardQty
            // Credits at most the ad's reward amount: asking for 6 arrows from an ad whose amount
            // is 1 credits 1.
            if (qty > adHolder.loadedAd!!.rewardItem.amount) {
                qty = adHolder.loadedAd!!.rewardItem.amount
            }

            // Marks the holder as showing; the dismiss and failure callbacks reset the flag, and
            // so does the reward lambda.
            adHolder.isAdShowing = true
            adHolder.loadedAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                }
                // Shows successMessage only if the reward lambda set it; an ad closed without a
                // reward shows no message.
                override fun onAdDismissedFullScreenContent() {
                    adHolder.loadedAd = null
                    adHolder.isAdShowing = false
                    if(successMessage!=null) {
                        initiateErrorMessageDialog(successMessage!!)
                    }
                }
                // Clears successMessage so no stale text survives a failed show.
                override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                    adHolder.loadedAd = null
                    adHolder.isAdShowing = false
                    successMessage = null
                }
                override fun onAdImpression() {
                    adHolder.loadedAd = null
                }
                // A click raises the captured qty, by 2 for armour and 1 for arrows; it counts
                // only if it comes before the reward lambda reads qty.
                override fun onAdClicked() {
                    qty += if(rewardType == WeaponType.BRAHMAARMOUR){
                        2
                    } else{
                        1
                    }
                }
            }

            adHolder.loadedAd!!.show(requireActivity()) { rewardItem ->
                adHolder.isAdShowing = false
                _activity.mainViewModel.newMessageToggle = true
                // Arrows are credited only when neither the requested type nor the ad's reward
                // type is armour; if either one is armour, the armour branch runs.
                if (rewardType != WeaponType.BRAHMAARMOUR &&
                    rewardItem.type != "BRAHMAARMOUR"
                ) {
                    val levelConfig = GameHelper.levelsJsonConfig
                    // With no level configuration loaded, nothing is credited and successMessage
                    // stays null.
                    if (levelConfig != null) {
                        var value = levelConfig.currentInventory.get(WeaponType.BowFireArrow) ?: 0
                        if (!GameHelper.checkIfFireArrowPurchased()) {
                            value += qty
                            // The cap is the larger of nine times the ad's amount and ARROW_MAX
                            // (240): with amount 10 the cap is 240, so 238 + 6 is clamped to 240
                            // and reported as full.
                            val check = max(rewardItem.amount * 9, ARROW_MAX)

                            if (value > check) {
                                successMessage = "Fire Arrow Inventory is Full."
                                value = check
                            }
                            else {
                                successMessage = qty.toString() + " Fire arrow added to inventory"
                            }
                            levelConfig.currentInventory.put(
                                WeaponType.BowFireArrow, value
                            )
                        }
                        else {
                            // Purchased fire arrows are kept as an effectively unlimited stock
                            levelConfig.currentInventory.put(
                                WeaponType.BowFireArrow, 500000
                            )
                            // Reads back the 500000 just stored, so the branch below 500240 adds
                            // qty: with qty 6 the stock ends at 500006.
                            val stored = levelConfig.currentInventory.get(WeaponType.BowFireArrow)

                            if (stored != null) {
                                value = stored
                                if (value <= 999) {
                                    levelConfig.currentInventory.put(WeaponType.BowFireArrow,
                                        qty + 999)
                                } else if (value < 500240) {
                                    levelConfig.currentInventory.put(
                                        WeaponType.BowFireArrow,
                                        value + qty
                                    )
                                }
                                if (value > 500240) {
                                    levelConfig.currentInventory.put(
                                        WeaponType.BowFireArrow,
                                        500240
                                    )
                                }
                            }
                            successMessage = "Inventory is already Full - Unlimited Fire Arrow "
                        }
                    }
                } else {
                    val levelConfig = GameHelper.levelsJsonConfig
                    if (levelConfig != null) {
                        if (!GameHelper.checkIfArmourPurchased()) {
                            // Adds first and clamps afterwards, so the stored count never stays
                            // above the cap.
                            levelConfig.currentBrahmaArmourInventory += qty
                            // The cap is the larger of four times the ad's amount and ARMOUR_MAX
                            // (80): with amount 5, a count of 78 + 5 = 83 is clamped to 80.
                            val check = max(
                                rewardItem.amount * 4, ARMOUR_MAX)

                            if (levelConfig.currentBrahmaArmourInventory > check) {
                                levelConfig.currentBrahmaArmourInventory = check
                                successMessage = "Brahma Armour Inventory is Full."
                            }
                            else {
                                successMessage =
                                    qty.toString() + " Brahma Armour added to inventory"
                            }
                        }
                        else {
                            // For purchased armour, a count at or below 999 becomes qty + 999 (0
                            // becomes 1004 for qty 5), a count below 1079 grows by qty, and any
                            // count over 1079 is pinned to 1079.
                            if (levelConfig.currentBrahmaArmourInventory <= 999) {
                                levelConfig.currentBrahmaArmourInventory = qty + 999
                            } else if (levelConfig.currentBrahmaArmourInventory < 1079)
                            {
                                levelConfig.currentBrahmaArmourInventory += qty
                            }
                            if (levelConfig.currentBrahmaArmourInventory > 1079)
                            {
                                levelConfig.currentBrahmaArmourInventory = 1079
                            }
                            successMessage = "Inventory is already full- Unlimited Brahma Armour"
                        }
                    }
                }

            }
        }
        else {
            initiateErrorMessageDialog("Could Not load Ad. Check your connection Or try again later after some time")
        }
    }

    /**
     * GONE removes the bar from layout; with no argument the bar is hidden.
     */
    fun enableDisableLoadingBar(isVisible: Boolean = false)
    {
        binding.FreeStoreInitializeProgressBar.visibility = if(isVisible) View.VISIBLE else View.GONE
    }

    companion object {
        const val rewardedAdId = "ca-app-pub-0000000000000000/0000000000"
        /**
         * Milliseconds in one minute, 60000.
         */
        const val FACTOR_TIME_MINUTES = 1000L* 60L
        const val ADS_REFRESH_MINUTES = 50
        const val MAX_AD_CACHE_SIZE = 5
        /**
         * Lower bound of the arrow cap in showRewardedAds, 240.
         */
        const val ARROW_MAX = 4*60
        /**
         * Lower bound of the armour cap, 80.
         */
        const val ARMOUR_MAX = 4*20
        /**
         * Quantities the two buttons request for each ad, before clamping to the ad's reward
         * amount.
         */
        const val armour_rewarded_qty = 5
        const val arrow_rewarded_qty = 6
    }
}
