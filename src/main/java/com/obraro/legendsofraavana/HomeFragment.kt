/*
 * Runs the game's home screen. On view creation it reconciles stored level progress in
 * GameHelper.levelsJsonConfig, checks Play Games sign-in, and wires buttons for the weapon
 * screens, play, the mission brief and a purchase message popup. Cloud sync is a chain:
 * readGameStateAndSaveToCloud opens and parses the snapshot into
 * GameHelper.gameStateJsonFromSnapShot, updateCloudJson merges local progress into it, and
 * saveGameStateFromCloud writes it back. mainViewModel.isCloudSyncingInProgress is set before the
 * chain and cleared on the read's failure paths and after the save's open completes, so a second
 * sync tap is refused in between. Async callbacks check the fragment is RESUMED before touching
 * binding, which is nulled in onDestroyView.
 */
package com.obraro.legendsofraavana

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.obraro.legendsofraavana.Interfaces.FragmentAbstract
import com.obraro.legendsofraavana.JsonConfig.LevelsJsonConfig
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces.ActivityFragmentErrorDialog
import com.obraro.legendsofraavana.databinding.FragmentHomeBinding
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.GameHelper
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import android.widget.TextView

/**
 * Home screen fragment; it is also the host for the ActivityFragmentErrorDialog status box, which
 * it shows in its own authenticationStatusDialogBox views.
 */
class HomeFragment: FragmentAbstract(), ActivityFragmentErrorDialog{

    /**
     * Set in onCreateView and cleared in onDestroyView; the non-null accessor below throws if used
     * outside that window, which is why late callbacks check the lifecycle first.
     */
    private var _binding: FragmentHomeBinding? = null
    // This property is only valid between onCreateView and
    // onDestroyView.
    val binding get() = _binding!!
    /**
     * Limits the interstitial ad to at most one showing per view lifetime; reset in onViewCreated
     * and onDestroyView so a recreated view may show one again.
     */
    private var shownInterAdOnceBoolean = false
    override var currentAnimator: Animator? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager attaches the returned root itself.
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    @SuppressLint("DefaultLocale")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The load call is made only when no config is held yet, so returning to this screen keeps
        // the in-memory progress instead of reloading it.
        if(GameHelper.levelsJsonConfig == null){
            GameHelper.onGameLoadGameState(requireContext(), arrayOf("LevelConfiguration.txt"))
        }

        // Brings lastPassedLevel and lastPassedSubLevel up to the highest entry in
        // listOfLevelPassed. A maximum of 1 to 8 is the level itself; 9 to 13 pins the level at 9
        // and puts the excess in the sub-level. Both values are only ever raised here, never
        // lowered, except for the empty-list reset below.
        GameHelper.levelsJsonConfig?.listOfLevelPassed?.let{listOfLevelPassed->
            val listMaxLevel = listOfLevelPassed.maxOrNull()
            // A maximum outside 1..13 (for example 0 or 20) skips the whole reconciliation.
            if(listMaxLevel != null && listMaxLevel in 1..13){
                GameHelper.levelsJsonConfig?.lastPassedLevel?.let { lastPassedLevel->
                    if(listMaxLevel < 9){
                        if(lastPassedLevel.get() < listMaxLevel){
                            lastPassedLevel.set(listMaxLevel)
                        }
                    }else{
                        if(lastPassedLevel.get() != 9){
                            lastPassedLevel.set(9)
                        }

                        // Worked example: a maximum of 12 gives sub-level 3, and 9 gives 0, so the
                        // sub-level runs from 0 to 4.
                        val subLevelProgressFromList = listMaxLevel - 9

                        GameHelper.levelsJsonConfig?.lastPassedSubLevel?.let { lastPassedSubLevel->
                            if(lastPassedSubLevel.get() < subLevelProgressFromList){
                                lastPassedSubLevel.set(subLevelProgressFromList)
                            }
                        }
                    }
                }
            }else{
                // Only an empty list resets lastPassedLevel to 0; a non-empty list whose maximum
                // lies outside 1..13 leaves the stored progress as it is.
                if(listMaxLevel == null || listOfLevelPassed.isEmpty()){
                    GameHelper.levelsJsonConfig?.lastPassedLevel?.set(0)
                }
            }
        }


        // The cast throws ClassCastException if this fragment is hosted by any other activity;
        // every MainActivity field used below depends on it.
        val mainActivity = requireActivity() as MainActivity
        // Reveals the achievement with this id each time the view is created; the result task is
        // not observed.
        PlayGames.getAchievementsClient(requireActivity()).reveal("CggIj9bg5HoQAhAB")
        mainActivity.gamesSignInClient.let{gamesSignInClient->
            if(gamesSignInClient != null){
                // The authentication check is asynchronous. When signed in, the player id and name
                // are stored in GameHelper so onResume and the sync button can reuse them. The
                // label is updated here only if the fragment is already resumed; otherwise
                // onResume fills it from GameHelper.
                gamesSignInClient.isAuthenticated().addOnCompleteListener { isAuthenticatedTask ->
                    val isAuthenticated = isAuthenticatedTask.isSuccessful &&
                            isAuthenticatedTask.result.isAuthenticated
                    if (isAuthenticated) {
                        mainActivity.gamesPlayersClient?.currentPlayer?.addOnSuccessListener { player ->
                            GameHelper.gamePlayerID = player.playerId
                            GameHelper.gamePlayerDisplayName = player.displayName
                            if(this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)){
                                binding.buttonManualSignIn.text = GameHelper.gamePlayerDisplayName
                                binding.buttonManualSignIn.contentDescription = "Player Id is " + GameHelper.gamePlayerID
                            }
                        }
                    }else{
                        // Each unauthenticated check made while resumed bumps a counter held in
                        // GameHelper, so it survives recreation of this fragment. The sign-in card
                        // is shown only for the first three, e.g. on the fourth visit the card
                        // stays hidden but the button still reads sign in.
                        if(this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)){
                            GameHelper.autoSignInAttemptCounter += 1
                            if(GameHelper.autoSignInAttemptCounter <= 3){
                                binding.playGameSignInCard.visibility = View.VISIBLE
                            }
                            binding.buttonManualSignIn.text = resources.getText(R.string.sign_in)
                        }
                    }
                }
            }
        }

        // The link is opened by an explicit ACTION_VIEW intent on the privacyPolicyURI constant;
        // startActivity throws if no app can handle it.
        binding.privacyPolicyLink.movementMethod = LinkMovementMethod.getInstance()
        binding.privacyPolicyLink.setOnClickListener {
            val uri = Uri.parse(privacyPolicyURI)
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        // When MainActivity has no sign-in client yet, the first tap only creates it, and a second
        // tap is needed to actually start sign-in.
        binding.buttonSignIn.setOnClickListener {
            if (mainActivity.gamesSignInClient != null) {
               handleSignInHelper(it)
            } else {
                mainActivity.gamesSignInClient = PlayGames.getGamesSignInClient(requireActivity())
            }
        }

        // Hides the sign-in card for this view only; the attempt counter is not touched.
        binding.signInClose.setOnClickListener {
            buttonClickConfigureWithColour(50L, it)
            binding.playGameSignInCard.visibility = View.GONE
        }


        // Gold is the resting tint that buttonClickConfigureWithColour returns to after the bright
        // press colour.
        binding.buttonManualSignIn.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.gold))
        binding.buttonManualSignIn.setOnClickListener { manualSignInButtonView ->

            buttonClickConfigureWithColour(50L, manualSignInButtonView, R.color.gold, R.color.gold_bright)


            // check if user is authenticated to play game services
            if (mainActivity.gamesSignInClient != null) {
                // Uses the state of the returned task as it stands at this call: if it reports
                // authenticated, the label is refreshed from GameHelper and an already-signed-in
                // message is shown; otherwise the dialog sign-in flow runs.
                val isAuthenticatedTask = mainActivity.gamesSignInClient!!.isAuthenticated()
                val isAuthenticated = (isAuthenticatedTask.isSuccessful && isAuthenticatedTask.result.isAuthenticated)
                if(isAuthenticated){

                    if(GameHelper.gamePlayerID!= null && GameHelper.gamePlayerDisplayName != null){
                        binding.buttonManualSignIn.text = GameHelper.gamePlayerDisplayName
                        binding.buttonManualSignIn.contentDescription = "Player Id is " + GameHelper.gamePlayerID
                    }

                    initiateErrorMessageDialog(resources.getText(R.string.authentication_already_done).toString())

                }else{
                    //do the manual signin process.
                   handleSignInHelper(manualSignInButtonView)
                }
            } else {
                // As with the other sign-in button, the first tap without a client only creates
                // it.
                mainActivity.gamesSignInClient = PlayGames.getGamesSignInClient(requireActivity())
            }
        }

        binding.syncWithCloud.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.gold))
        // Sync needs three things: the purchase query finished, no sync already running, and a
        // known player id and name. The snapshot name is the fixed prefix plus the player id, so
        // each player reads and writes their own snapshot. The second argument is shown if the
        // snapshot cannot be opened.
        binding.syncWithCloud.setOnClickListener { syncClicketView ->

            if(mainActivity.mainViewModel.purchaseQueryDone){
                if(!mainActivity.mainViewModel.isCloudSyncingInProgress &&
                    GameHelper.gamePlayerID != null && GameHelper.gamePlayerDisplayName != null){
                    buttonClickConfigureWithColour(50L, syncClicketView, R.color.gold, R.color.gold_bright)

                    // Set before the read starts so a quick second tap falls into the error
                    // branch; the read and save callbacks clear it again.
                    mainActivity.mainViewModel.isCloudSyncingInProgress = true
                    readGameStateAndSaveToCloud("LegendsOfRaavana1SavedGame2621993" +  GameHelper.gamePlayerID, "No Saved Game exist as of Now. Game progress will be auto saved to cloud")
                    binding.GameInitializeProgressBar.visibility = View.VISIBLE
                }else{
                    initiateErrorMessageDialog("Could Not fetch Player ID make sure your are connected to Internet and logged in.")
                }

            }else{
                initiateErrorMessageDialog("Checking any purchases made.Wait for few seconds and sync.")
            }
        }

        //buttonBuyWeapon
        binding.buttonBuyWeapon.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.gold))
        // Disabling before navigating stops a double tap from navigating twice; onResume
        // re-enables this button when the user comes back.
        binding.buttonBuyWeapon.setOnClickListener {buyWeaponClickedView->
            //Prevent Mutiple click of navigation by disabling the buy weapon button
            buyWeaponClickedView.isEnabled = false
            val action = HomeFragmentDirections.actionHomeFragmentToBuyWeaponFragment()
            findNavController().navigate(action)
            buttonClickConfigureWithColour(50L, buyWeaponClickedView, R.color.gold, R.color.gold_bright)
        }


        //buttonGetFreeWeapon

        binding.buttonGetFreeWeapon.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.gold))
        //show the free weapon button disabled until game levels are loaded
        binding.buttonGetFreeWeapon.visibility = View.VISIBLE
        // Starts disabled with the loading label; the freeWeaponButtonTrigger observer below
        // enables it, and onResume keeps it disabled until the label has changed.
        binding.buttonGetFreeWeapon.isEnabled = false
        binding.buttonGetFreeWeapon.text = resources.getText(R.string.loading)



        // Disables itself before navigating so repeated taps cannot navigate twice; onResume
        // re-enables it only if the label already reads the free-weapons text.
        binding.buttonGetFreeWeapon.setOnClickListener { getFreeWeaponView->
            if(getFreeWeaponView.isEnabled){
                getFreeWeaponView.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.gold))
                getFreeWeaponView.isEnabled = false
                val action = HomeFragmentDirections.actionHomeFragmentToFreeWeaponFragment()
                findNavController().navigate(action)
                buttonClickConfigureWithColour(50L, getFreeWeaponView, R.color.gold, R.color.gold_bright)
            }else{
                getFreeWeaponView.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.gray_400))
            }
        }

        //remove observers tied to the activity
        mainActivity.mainViewModel.freeWeaponButtonTrigger.removeObservers(requireActivity())
        // Earlier observers registered with the activity as owner are removed, and this one is
        // bound to viewLifecycleOwner so it ends with the view. Only a true value enables the
        // button; false or null leaves it in the loading state.
        mainActivity.mainViewModel.freeWeaponButtonTrigger.observe (viewLifecycleOwner){
            if(it==true){
                binding.buttonGetFreeWeapon.visibility = View.VISIBLE
                binding.buttonGetFreeWeapon.isEnabled = true
                binding.buttonGetFreeWeapon.text = resources.getText(R.string.free_weapons)
            }
        }

        // These local suspend helpers cast the passed fragment back to HomeFragment and run its
        // delayed actions inside lifecycleScope coroutines. onStop cancels those coroutines, so a
        // pending delayed action is dropped if the screen stops first.
        suspend fun  playFrameClickAction(fragment: Fragment){
            (fragment as HomeFragment).navigateToGameLevelAfterDelay()
        }

        suspend fun missionBriefFrameClickAction(fragment: Fragment){
            (fragment as HomeFragment).showMissionBriefAfterDelay()
        }

        // The plain play button uses a different delayed-navigation call from the framed one
        // above.
        suspend fun playClickAction(fragment: Fragment){
            (fragment as HomeFragment).navigateToGameLevelFromSecondCheck()
        }

        // The plain mission brief button uses the longer delay variant.
        suspend fun missionBriefClickAction(fragment: Fragment){
            (fragment as HomeFragment).showMissionBriefAfterLongerDelay()
        }

        // Clears the GameHelper mission replay counters before hiding the mission brief.
        suspend fun missionBriefCloseAction(fragment: Fragment){

            GameHelper.appInBackGroundMissionPlayed = false
            GameHelper.multipleMissionPlayOnKillCounter = 0
            GameHelper.multipleMissionPlayOnRavanApsaraCounter = 0

            (fragment as HomeFragment).hideMissionBriefAfterDelay()
        }



        // The frame and the inner play button both start the same navigation, so both are disabled
        // on either tap to keep a second tap from launching another. The pressed label is restored
        // to play_resume in onResume.
        binding.buttonPlayFrame.setOnClickListener { playButtonFrameView->
            lifecycleScope.launch{
                playFrameClickAction(this@HomeFragment)
            }

            binding.buttonPlay.isEnabled = false
            binding.buttonPlayFrame.isEnabled = false
            binding.buttonPlay.text = resources.getText(R.string.button_pressed)

            configureButtonAnimation(playButtonFrameView)
        }

        // Mirrors the play frame: both mission-brief views are disabled until the close button or
        // onResume turns them back on.
        binding.buttonMissionBriefFrame.setOnClickListener { playButtonFrameView->

            lifecycleScope.launch{
                missionBriefFrameClickAction(this@HomeFragment)
            }

            binding.buttonMissionBriefFrame.isEnabled = false
            binding.buttonMissionBrief.isEnabled = false
            binding.buttonMissionBrief.text = resources.getText(R.string.button_pressed)

            configureButtonAnimation(playButtonFrameView)
        }

        // Same disable pattern as the frame, so whichever of the pair is tapped first blocks the
        // other.
        binding.buttonPlay.setOnClickListener { playButtonFrameView->

            lifecycleScope.launch{
                playClickAction(this@HomeFragment)
            }

            binding.buttonPlay.isEnabled = false
            binding.buttonPlayFrame.isEnabled = false
            binding.buttonPlay.text = resources.getText(R.string.button_pressed)

            configureButtonAnimation(playButtonFrameView)
        }



        // Counterpart of the mission-brief frame, using the longer delay before the brief is
        // shown.
        binding.buttonMissionBrief.setOnClickListener { playButtonFrameView->


            lifecycleScope.launch{
                missionBriefClickAction(this@HomeFragment)
            }

            binding.buttonMissionBriefFrame.isEnabled = false
            binding.buttonMissionBrief.isEnabled = false
            binding.buttonMissionBrief.text = resources.getText(R.string.button_pressed)

            configureButtonAnimation(playButtonFrameView)
        }


        // The mission-brief buttons are re-enabled at once, while hiding the brief itself happens
        // after the coroutine's delay.
        binding.missionBriefCloseButton.setOnClickListener {closeMissionBriefView->

            lifecycleScope.launch{
                missionBriefCloseAction(this@HomeFragment)
            }
            binding.buttonMissionBriefFrame.isEnabled = true
            binding.buttonMissionBrief.isEnabled = true
            binding.buttonMissionBrief.text = resources.getText(R.string.mission_brief)

            configureButtonAnimation(closeMissionBriefView)

        }

        //Message Box
        binding.messageBox.setOnClickListener{it1->
            configureButtonAnimation(it1)
            //show hide mesage box
            if(binding.messageBoxPopupBar.visibility == View.VISIBLE){
                // A tap on an open popup only closes it; the badge and messages are handled on
                // opening.
                binding.messageBoxPopupBar.visibility = View.GONE
            }else{

                // Opening the popup counts as reading the message: the badge is hidden and zeroed,
                // and both view-model flags are cleared so onResume stops showing the badge.
                binding.messageBoxPopupBar.visibility = View.VISIBLE
                binding.messageBoxTextView.visibility  = View.GONE
                binding.messageBoxTextView.text  = "0"
                mainActivity.mainViewModel.newMessageToggle = false
                mainActivity.mainViewModel.previousPurchaseDetected = false

                //update message to popup bar
                if(GameHelper.checkIfArmourPurchased()){
                    if(GameHelper.checkIfBothArmourAndArrowPurchased()){
                        binding.popupNewPurchaseMessage.text = bothArmourAndArrowsHaveBeenPurchased
                    }else{
                        binding.popupNewPurchaseMessage.text = armoursHaveBeenPurchased
                    }

                    binding.popupNewPurchaseMessage.setTextColor(resources.getColor(R.color.gold_bright, null))
                    binding.popupArmourQty.text = resources.getString(R.string.message_box_armour_qty)
                }else{
                    GameHelper.levelsJsonConfig?.let{levelsJsonConfig->
                        val currentArmourQty = levelsJsonConfig.currentBrahmaArmourInventory
                        binding.popupArmourQty.text = currentArmourQty.toString()
                    }
                    binding.popupNewPurchaseMessage.setTextColor(resources.getColor(R.color.white, null))
                    binding.popupNewPurchaseMessage.text = resources.getString(R.string.message_box_purchase_none)
                }
                // Arrow counterpart of the armour block; when not purchased, the BowFireArrow
                // entry of the inventory map is shown as an integer, and a missing entry leaves
                // the previous text.
                if(GameHelper.checkIfFireArrowPurchased()){
                    if(GameHelper.checkIfBothArmourAndArrowPurchased()){
                        binding.popupNewPurchaseMessage.text = bothArmourAndArrowsHaveBeenPurchased
                    }else{
                        binding.popupNewPurchaseMessage.text = arrowsHaveBeenPurchased
                    }

                    binding.popupNewPurchaseMessage.setTextColor(resources.getColor(R.color.gold_bright,null))
                    binding.popupArrowQty.text = resources.getString(R.string.message_box_arrow_qty)
                }else{
                    GameHelper.levelsJsonConfig?.let { levleConfig->
                        levleConfig.currentInventory?.let {currentInventory ->
                            currentInventory?.get(WeaponType.BowFireArrow)?.let{currentArrowQty->
                                binding.popupArrowQty.text = currentArrowQty.toInt().toString()
                            }
                        }
                    }
                    binding.popupNewPurchaseMessage.setTextColor(resources.getColor(R.color.white,null))
                    binding.popupNewPurchaseMessage.text  = resources.getString(R.string.message_box_purchase_none)
                }
            }

        }

        // Taps anywhere in the container are forwarded to messageBox, so both share one toggle and
        // animation.
        binding.messageBoxContainer.setOnClickListener{
            binding.messageBox.performClick()
        }
        //initial update of message to popup box triggered by lifecycle events
        updateMessageForPopupBox(mainActivity)
        shownInterAdOnceBoolean = false

    }

    /**
     * Dropping the binding releases the view hierarchy; async callbacks that arrive later see the
     * fragment below RESUMED and skip their view updates.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        shownInterAdOnceBoolean = false
    }

    override fun onResume() {
        super.onResume()

        // Refreshes the sign-in label from values stored by earlier sign-in callbacks, which may
        // have arrived before this fragment was resumed.
        if(GameHelper.gamePlayerID!= null && GameHelper.gamePlayerDisplayName != null){
            binding.buttonManualSignIn.text = GameHelper.gamePlayerDisplayName
            binding.buttonManualSignIn.contentDescription = "Player Id is " + GameHelper.gamePlayerID
        }
        val mainActivity = activity
        // Badge logic runs only when the host is a resumed MainActivity.
        if(mainActivity !=null && mainActivity is MainActivity && mainActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)){
            //message box purchase info.
            if(mainActivity.mainViewModel.newMessageToggle){
                binding.messageBoxTextView.visibility = View.VISIBLE
                binding.messageBoxTextView.text = "1"
                binding.popupNewPurchaseMessage.text = mainActivity.mainViewModel.newPurchaseMessages
                updateMessageForPopupBox(mainActivity, true)
            }
            else{
                // For a purchase already held, the badge is shown and a dialog is picked by
                // product id; an id not in the list below shows the badge with no dialog.
                if(mainActivity.mainViewModel.previousPurchaseDetected){
                    binding.messageBoxTextView.visibility = View.VISIBLE
                    binding.messageBoxTextView.text = "1"
                    when(mainActivity.mainViewModel.previousPurchaseProduct){
                        "com.obraro.legendsofraavana.brahmaarmourandfirearrow" -> {
                            mainActivity.runOnUiThread {
                                initiateErrorMessageDialog(
                                    "Both Armours and Arrows already purchased adding to inventory",
                                    resources.getText(R.string.app_name).toString(),
                                    alerDialogBoxDelay,
                                    lifecycleScope,
                                    binding.authenticationStatusDialogBox,
                                    binding.authenticationAlertDialog
                                )

                            }
                        }
                        "com.obraro.legendsofraavana.firearrow" -> {
                            mainActivity.runOnUiThread {
                                initiateErrorMessageDialog(
                                    "Arrows already purchased adding to inventory",
                                    resources.getText(R.string.app_name).toString(),
                                    alerDialogBoxDelay,
                                    lifecycleScope,
                                    binding.authenticationStatusDialogBox,
                                    binding.authenticationAlertDialog)

                            }
                        }
                        "com.obraro.legendsofraavana.brahmaarmour" -> {
                            mainActivity.runOnUiThread {
                                initiateErrorMessageDialog(
                                    "Armours already purchased adding to inventory",
                                    resources.getText(R.string.app_name).toString(),
                                    alerDialogBoxDelay,
                                    lifecycleScope,
                                    binding.authenticationStatusDialogBox,
                                    binding.authenticationAlertDialog)
                            }
                        }
                    }
                }
                // In the branch without a new purchase the message line falls back to the none
                // text, even after a previous-purchase dialog.
                binding.popupNewPurchaseMessage.text = resources.getString(R.string.message_box_purchase_none)
                updateMessageForPopupBox(mainActivity, false)
            }
        }

        // Merges local progress into the cloud copy each time the screen resumes; updateCloudJson
        // does nothing until a snapshot has been loaded.
        GameHelper.levelsJsonConfig?.let{
            updateCloudJson(it)
        }

        //use landscape mode to play game
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        //hide the progress bar for game state loaded
        binding.GameInitializeProgressBar.visibility = View.GONE


        //reset button states
        resetButtonParam(binding.buttonMissionBriefFrame)
        // Frames and the close button are reset on each resume so taps made before leaving the
        // screen do not leave them stuck.
        resetButtonParam(binding.buttonPlayFrame)
        resetButtonParam(binding.missionBriefCloseButton)

        //reset alert box text to default values
        binding.authenticationStatusDialogBox.visibility = View.GONE
        // Restores the default title text in case a dialog was still showing when the screen was
        // left.
        binding.authenticationAlertDialog.text = resources.getText(R.string.app_name)

        (activity as? MainActivity)?.let{
            it.hideStatusDialog()

            // (0..2).random() is inclusive, so each resume has a one in three chance. The flag is
            // set only after an ad is actually shown, so an empty cache leaves later resumes free
            // to try again.
            if(!shownInterAdOnceBoolean){
                if((0..2).random() == 1){
                   it.getNonBusyInterstitialAdFromCache()?.let{ interAdInfoShow->
                       it.showInterstitial(interAdInfoShow)
                       shownInterAdOnceBoolean = true
                   }
                }
            }
        }

        // The label is used as the record of whether the free-weapon trigger has fired, since the
        // trigger observer is what sets this text.
        if(binding.buttonGetFreeWeapon.text == resources.getText(R.string.free_weapons)){
            binding.buttonGetFreeWeapon.isEnabled = true
        }else{
            binding.buttonGetFreeWeapon.isEnabled = false
        }
        binding.buttonBuyWeapon.isEnabled = true
        // Restores labels that the play and mission-brief taps changed to the pressed text.
        binding.buttonPlay.text = resources.getText(R.string.play_resume)
        binding.buttonMissionBrief.text = resources.getText(R.string.mission_brief)
    }


    override fun onStop() {
        super.onStop()
        // Cancels only the child coroutines, such as pending delayed navigation; the
        // lifecycleScope job stays active so taps after a later resume can launch again.
        lifecycleScope.coroutineContext.cancelChildren()
    }

    /**
     * Merges local progress into GameHelper.gameStateJsonFromSnapShot, and does nothing while that
     * is null. Armour and fire-arrow counts are copied from local to cloud; level and sub-level
     * take the larger of the two values; the passed-level lists become their union on both sides.
     * Both objects get the same timestamp.
     */
    private fun updateCloudJson(localJson: LevelsJsonConfig){

        GameHelper.gameStateJsonFromSnapShot?.let { cloudJson->
            cloudJson.currentBrahmaArmourInventory = localJson.currentBrahmaArmourInventory

            // The cloud arrow count changes only when the local inventory has a BowFireArrow
            // entry.
            localJson.currentInventory[WeaponType.BowFireArrow]?.let {
                cloudJson.currentInventory[WeaponType.BowFireArrow] = it.toInt()
            }
            //update local level progress to cloud
            val lastPassedLevelLocal = localJson.lastPassedLevel.get()
            //update local subLevel progress to cloud
            val lastPassedSubLevelLocal = localJson.lastPassedSubLevel.get()

            // Only raises the cloud value: cloud 4 and local 6 gives 6, while cloud 7 and local 6
            // stays 7. The local values are never raised from the cloud here.
            if(cloudJson.lastPassedLevel.get() < lastPassedLevelLocal){
                cloudJson.lastPassedLevel.set(lastPassedLevelLocal)
            }

            if(cloudJson.lastPassedSubLevel.get() < lastPassedSubLevelLocal){
                cloudJson.lastPassedSubLevel.set(lastPassedSubLevelLocal)
            }

            // Null lists are replaced with empty ones so the merge below always has two lists to
            // work on.
            if(cloudJson.listOfLevelPassed == null){
                cloudJson.listOfLevelPassed = mutableListOf()
            }

            if(localJson.listOfLevelPassed == null){
                localJson.listOfLevelPassed = mutableListOf()
            }

            // Both lists are edited in place, so other holders of these list objects see the
            // merged result.
            cloudJson.listOfLevelPassed?.let { cloudListlevelPassed->
                localJson.listOfLevelPassed?.let { localListlevelPassed->

                    if(cloudListlevelPassed.isNotEmpty() && localListlevelPassed.isNotEmpty()){

                        val cloudSet = cloudListlevelPassed.toSet()
                        val localSet = localListlevelPassed.toSet()

                        // Set union keeps cloud order, then the new local entries, with duplicates
                        // removed: cloud [1, 2, 5] and local [2, 3] both become [1, 2, 5, 3].
                        val mergeUniqueList = (cloudSet union localSet).toMutableList()

                        if(mergeUniqueList.isNotEmpty()){
                            //sync newer list
                            cloudListlevelPassed.clear()
                            cloudListlevelPassed.addAll(mergeUniqueList)

                            localListlevelPassed.clear()
                            localListlevelPassed.addAll(mergeUniqueList)
                        }
                    }
                    else if(cloudListlevelPassed.isNotEmpty()){
                        localListlevelPassed.clear()
                        localListlevelPassed.addAll(cloudListlevelPassed)

                    }
                    else if(localListlevelPassed.isNotEmpty()){
                        cloudListlevelPassed.clear()
                        cloudListlevelPassed.addAll(localListlevelPassed)
                    }
                }
            }

            //Timestamp the objects
            localJson.lastUpdatedTime = Date().time
            // Both copies carry the same timestamp in epoch milliseconds.
            cloudJson.lastUpdatedTime = localJson.lastUpdatedTime

            //check for Order ID
            if(localJson.orderID.isNotEmpty()){
                cloudJson.orderID = localJson.orderID
            }
        }
    }

    /**
     * Fills the popup's armour and arrow quantity lines, and also the message line when
     * isNewPurchase is true. Quantities are written only when a config is loaded and its orderID
     * is non-null. Purchased items get a fixed unlimited text; others show the counts held in the
     * config.
     */
    private fun updateMessageForPopupBox(mainActivity: MainActivity, isNewPurchase: Boolean = false) {
        //initial update of message to popup box
        if(isNewPurchase){
            binding.popupNewPurchaseMessage.text = mainActivity.mainViewModel.newPurchaseMessages
        }
        GameHelper.levelsJsonConfig?.let{
            if(it.orderID != null){
                if(GameHelper.checkIfArmourPurchased()){
                    binding.popupArmourQty.text = "Unlimited but can use only 999 per gameplay"
                }else{
                    GameHelper.levelsJsonConfig?.let{levelsJsonConfig ->
                        val defaultArmourQty = levelsJsonConfig.currentBrahmaArmourInventory
                        binding.popupArmourQty.text = defaultArmourQty.toString()
                    }
                }
                if(GameHelper.checkIfFireArrowPurchased()){
                    binding.popupArrowQty.text = "Unlimited but can use only 500000 per gameplay"
                }else{
                    GameHelper.levelsJsonConfig?.let { levelsConfig ->
                        levelsConfig.currentInventory?.let { currentInventory ->
                            currentInventory[WeaponType.BowFireArrow]?.let { currentFireArrowQty ->
                                binding.popupArrowQty.text = currentFireArrowQty.toInt().toString()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Configure button with the custom animation on click.
     */
    @SuppressLint("ResourceAsColor")
    override fun configureButtonAnimation(
        view: View,
        shouldRestart: Boolean,
        shouldTurnOnProgress: Boolean,
        duration: Long
    ){
        //turn on Loading progress bar
        if (shouldTurnOnProgress) {
            // The progress bar is shown when requested, then the same arguments are passed
            // unchanged to the base implementation.
            binding.GameInitializeProgressBar.visibility = View.VISIBLE
        }
        super.configureButtonAnimation(view, shouldRestart, shouldTurnOnProgress, duration)
    }

    /**
     * Allow button color chage on touch and release
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun buttonClickConfigureWithColour(duration: Long, buttonView: View, restColor: Int, clickColor: Int){
        // Passes straight through to the base implementation with the caller's colours.
        super.buttonClickConfigureWithColour(duration,buttonView, restColor, clickColor)
    }

   /**
    * First step of cloud sync. It opens the named snapshot, creating it if absent, reads its
    * bytes, parses them into GameHelper.gameStateJsonFromSnapShot, merges local progress into that
    * copy, and then calls saveGameStateFromCloud. errorMsg replaces the default failure text when
    * the open fails.
    */
   @SuppressLint("Range")
   fun readGameStateAndSaveToCloud(stateId: String = "LegendsOfRaavana1SavedGame2621993", errorMsg :String? = null) {
        val mainActivity = requireActivity() as MainActivity
        // The snapshot client is created once and cached on MainActivity; the read, delete and
        // save methods all share it.
        if(mainActivity.gamesSnapShotClient == null){
            mainActivity.gamesSnapShotClient = PlayGames.getSnapshotsClient(requireActivity())
        }
        val snapshotsClient = mainActivity.gamesSnapShotClient!!
        // true asks Play Games to create the snapshot when none exists; the policy argument is the
        // conflictResolutionPolicy constant from the companion.
        val task = snapshotsClient.open(
            stateId,
            true,
            conflictResolutionPolicy
        )
        // When the open fails, this listener and the unsuccessful branch of the completion handler
        // below both run, because reading the result inside continueWith rethrows the failure.
        // Here the failure text is shown, a delayed failure display is launched, the sync flag is
        // cleared, and local progress is merged into any cloud copy.
        task.addOnFailureListener {
            if(this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)){
                mainActivity.runOnUiThread {
                    binding.GameInitializeProgressBar.visibility = View.GONE
                    binding.authenticationStatusDialogBox.visibility = View.VISIBLE

                    errorMsg?.let {buildInErrorMsg->
                        binding.authenticationAlertDialog.text = buildInErrorMsg
                    }?:run{
                        resources.getText(R.string.snapshot_task_failure).let{resString->
                            binding.authenticationAlertDialog.text = resString
                        }
                    }
                }
            }

            lifecycleScope.launch {
                showAuthenticationFailureFromCloud(mainActivity)
            }

            //notify loading of snapshot completed
            mainActivity.mainViewModel.isCloudSyncingInProgress = false

            //sync local progress into the cloud json
            GameHelper.levelsJsonConfig?.let {
                updateCloudJson(it)
            }
        }
        // On a conflict the conflict's snapshot is read, otherwise the opened one. Bytes that
        // cannot be read become null. discardAndClose releases the snapshot without writing, so
        // the save step has to open it again.
        task.continueWith { taskSnapShot ->
            if (taskSnapShot.result.isConflict) {
                val conflictTask = taskSnapShot.result.conflict
                conflictTask?.snapshot
            } else {
                taskSnapShot.result.data
            }?.let { data ->
                //get the saved snapshot in a object
                val bytes = try {
                    data.snapshotContents.readFully()
                }catch(_: Exception){
                    null
                }
                snapshotsClient.discardAndClose(data)
                bytes

            } ?: run {
                null
            }
        }.addOnCompleteListener { taskBytesSnapShot ->
            if(taskBytesSnapShot.isSuccessful && taskBytesSnapShot.result != null){
                //success case in loading the snapshot
                val bytesData = taskBytesSnapShot.result!!
                try {
                    // Bytes are decoded as UTF-8 JSON; on a parse error a message is shown and the
                    // earlier cloud copy, if any, is kept, and the merge and save still go ahead.
                    val jsonFromSnapShot = String(bytesData, Charsets.UTF_8)
                    //overwrite the snapshot data
                    GameHelper.gameStateJsonFromSnapShot = GameHelper.gson.fromJson(jsonFromSnapShot, LevelsJsonConfig::class.java)
                } catch (e: Exception) {
                    initiateErrorMessageDialog(errorOfLoadingGameState)
                }

                GameHelper.levelsJsonConfig?.let {
                    //update & synchronize data from both local json and snapshot json.
                    if(GameHelper.gameStateJsonFromSnapShot == null){
                        GameHelper.gameStateJsonFromSnapShot = it
                    }
                    updateCloudJson(it)

                }
                //save it to cloud
                if (GameHelper.gamePlayerID != null) {
                    initiateErrorMessageDialog("Reading game state from Cloud")
                    // The save always uses the fixed prefix plus the player id, not the stateId
                    // this method was given.
                    saveGameStateFromCloud("LegendsOfRaavana1SavedGame2621993" + GameHelper.gamePlayerID, errorOfSavingGameState)
                }else{
                    initiateErrorMessageDialog("Could not get Game player ID could not sync\n Check you are logged in. Or check network")
                }
            }else{
                //notify loading of snapshot completed
                mainActivity.mainViewModel.isCloudSyncingInProgress = false
                //sync local progress into the cloud json
                GameHelper.levelsJsonConfig?.let {
                    updateCloudJson(it)
                }

                initiateErrorMessageDialog(errorOfLoadingGameState)
            }

            // Runs on every outcome, so the spinner turned on by the sync tap is always hidden
            // while the fragment is resumed.
            if(this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)){
                mainActivity.runOnUiThread {
                    binding.GameInitializeProgressBar.visibility = View.GONE
                }
            }

        }
    }

    /**
     * Opens the snapshot with create set to false, so a missing snapshot takes the failure path
     * instead of being created, and deletes it through the opened snapshot's metadata.
     */
    private fun deleteGameSnapShotFromCloud(stateId: String = "LegendsOfRaavana1SavedGame2621993", errorMsg :String? = null) {
        val mainActivity = requireActivity() as MainActivity
        if(mainActivity.gamesSnapShotClient == null){
            mainActivity.gamesSnapShotClient = PlayGames.getSnapshotsClient(requireActivity())
        }
        val snapshotsClient = mainActivity.gamesSnapShotClient!!
        val task = snapshotsClient.open(stateId, false, conflictResolutionPolicy)
        task.addOnFailureListener {
            initiateErrorMessageDialog("Delete of snapshot failed. Could not find saved state.")
        }

        task.addOnCompleteListener {
            if (it.isSuccessful) {
                 // Same conflict handling as the read: the conflict's snapshot is used when
                 // present.
                 val snapshot:Snapshot? = if (it.result.isConflict) {
                    val conflictTask = it.result.conflict
                    conflictTask?.snapshot
                } else {
                    it.result.data
                }

                snapshot?.let { data ->
                    //delete data
                    val snapshotsClient = mainActivity.gamesSnapShotClient!!
                    snapshotsClient.delete(data.metadata)
                    initiateErrorMessageDialog("Deleted the saved game state from cloud")
                }
            }
        }
    }

    /**
     * Serializes GameHelper.gameStateJsonFromSnapShot, the cloud copy that local progress was merged
     * into, as UTF-8 JSON into the snapshot. If it is null, nothing is written and no message is shown.
     */
    private fun saveGameStateFromCloud(stateId: String = "LegendsOfRaavana1SavedGame2621993", errorMsg :String? = null) {

        val mainActivity = requireActivity() as MainActivity
        if(mainActivity.gamesSnapShotClient == null){
            mainActivity.gamesSnapShotClient = PlayGames.getSnapshotsClient(requireActivity())
        }
        val snapshotsClient = mainActivity.gamesSnapShotClient!!
        // Reopens the snapshot, since the read step discarded and closed it.
        val task = snapshotsClient.open(stateId, true, conflictResolutionPolicy)
        // Failure shows the same status box as the read, but launches the other delayed failure
        // display; it clears the sync flag too.
        task.addOnFailureListener {
            if(this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)){
                mainActivity.runOnUiThread {
                    binding.GameInitializeProgressBar.visibility = View.GONE
                    binding.authenticationStatusDialogBox.visibility = View.VISIBLE
                    errorMsg?.let {buildInErrorMsg->
                        binding.authenticationAlertDialog.text =  buildInErrorMsg
                    }?:run{
                        resources.getText(R.string.snapshot_task_failure).let{resString->
                            binding.authenticationAlertDialog.text = resString
                        }
                    }
                }
            }

            lifecycleScope.launch {
                showAuthenticationFailureAfterDelay(mainActivity)
            }

            //notify that cloud syncing is completed
            mainActivity.mainViewModel.isCloudSyncingInProgress = false

        }

        task.addOnCompleteListener { taskSnapshot ->
            if (taskSnapshot.isSuccessful) {
                // Picks the conflict's snapshot on a conflict, as the read does; a null result
                // shows the sign-in and network message below.
                val obtainedSnapshot = if (taskSnapshot.result.isConflict) {
                    val conflictTask = taskSnapshot.result.conflict
                    conflictTask?.snapshot
                } else {
                    taskSnapshot.result.data
                }

                if (obtainedSnapshot != null) {
                    //update the data

                    GameHelper.gameStateJsonFromSnapShot?.let {

                        val jsonToByteArray = try {
                            val jsonFromSnapShot = GameHelper.gson.toJson(it)
                            jsonFromSnapShot.toByteArray(Charsets.UTF_8)
                        } catch (e: Exception) {

                            initiateErrorMessageDialog(errorOfSavingGameState)
                            null
                        }
                        if(jsonToByteArray != null){

                            // The merged JSON is written into the snapshot contents, and
                            // commitAndClose sends them along with a fixed description.
                            obtainedSnapshot.snapshotContents.writeBytes(jsonToByteArray)
                            val snapshotMetaDescription = SnapshotMetadataChange.Builder().setDescription("Saved Game progress like last passed level, weapon inventory etc").build()
                            val snapShotObject = mainActivity.gamesSnapShotClient!!
                            // The success message is shown only once the commit's own task
                            // succeeds.
                            snapShotObject.commitAndClose(obtainedSnapshot, snapshotMetaDescription).addOnCompleteListener { commitTask ->
                                if (commitTask.isSuccessful) {
                                    initiateErrorMessageDialog("Successfully Saved to cloud")
                                } else {
                                    initiateErrorMessageDialog(errorOfSavingGameState)
                                }
                            }
                        }

                    }

                } else {
                    initiateErrorMessageDialog("Could not save Game state,check if you are signed in,check Network. Try again later")
                }
            }

            //notify that cloud syncing is completed
            mainActivity.mainViewModel.isCloudSyncingInProgress = false

            if(this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)){
                mainActivity.runOnUiThread {
                    binding.GameInitializeProgressBar.visibility = View.GONE
                }
            }
        }
    }

    @Suppress("SameParameterValue")
    fun resolveSavedStateConflict(stateId: String = "LegendsOfRaavana1SavedGame2621993") {
    }

    override fun initiateErrorMessageDialog(msg: String, title: String, durationMs: Long, scope: CoroutineScope, view: View, textView: TextView){

        // The qualified super call chooses the ActivityFragmentErrorDialog implementation.
        super<ActivityFragmentErrorDialog>.initiateErrorMessageDialog(msg, title, durationMs, scope, view, textView)
    }

    /**
     * Convenience overload used by all the callbacks in this file. The message is shown only if
     * the fragment is at least at minimumLifeycleState (RESUMED by default), so messages from late
     * callbacks are dropped. It is posted to the UI thread and uses this fragment's status views
     * and the 3500 ms alerDialogBoxDelay.
     */
    fun initiateErrorMessageDialog(msg: String = "Legends of Raavana", minimumLifeycleState: Lifecycle.State = Lifecycle.State.RESUMED) {

        if(this.lifecycle.currentState.isAtLeast(minimumLifeycleState)){
            requireActivity().runOnUiThread {
                initiateErrorMessageDialog(
                    msg,
                    resources.getText(R.string.app_name).toString(),
                    alerDialogBoxDelay,
                    lifecycleScope,
                    binding.authenticationStatusDialogBox,
                    binding.authenticationAlertDialog
                )
            }
        }
    }

    /**
     * Starts the Play Games sign-in. The sign-in client must already be set on MainActivity, which
     * both callers check before calling. Right after the request starts, the sign-in card is
     * hidden and the spinner is shown; the callbacks hide the spinner again. On success the player
     * id and name go into GameHelper for onResume and the sync button.
     */
    fun handleSignInHelper(buttonView: View, logMsg: String = "Trying to sign in via dialog box"){
        val mainActivity = requireActivity() as MainActivity
        mainActivity.gamesSignInClient!!.signIn().addOnCompleteListener { isAuthenticatedTask ->
        val isAuthenticated = isAuthenticatedTask.isSuccessful &&
                    isAuthenticatedTask.result.isAuthenticated
                if (isAuthenticated) {
                    mainActivity.gamesPlayersClient?.currentPlayer?.addOnSuccessListener { player ->
                        GameHelper.gamePlayerID = player.playerId
                        GameHelper.gamePlayerDisplayName = player.displayName

                        if(this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)){
                            binding.buttonManualSignIn.text = GameHelper.gamePlayerDisplayName
                        }
                        initiateErrorMessageDialog("Successfully logged in")
                    }
                }else{
                    initiateErrorMessageDialog("Could not log in.Please check connection and try later")
                }

                if(this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)){
                    binding.GameInitializeProgressBar.visibility = View.GONE
                }
        }.addOnFailureListener{
            if(this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)){
                binding.GameInitializeProgressBar.visibility = View.GONE
            }

            initiateErrorMessageDialog("Failed to log in.Please Try Again later")
        }

        buttonClickConfigureWithColour(50L, buttonView)

        if (this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            //turn off play game sign in
            binding.playGameSignInCard.visibility = View.GONE
            binding.GameInitializeProgressBar.visibility = View.VISIBLE
        }
    }

    /**
     * Has an effect only while resumed, which also keeps binding from being read after the view is
     * gone.
     */
    fun makeFreeWeaponeButtonVisible(){
        if (this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            binding.buttonGetFreeWeapon.visibility = View.VISIBLE
        }
    }

    companion object {
        // Default values and messages.
        const val MAX_SNAPSHOT_RESOLVE_RETRIES: Int = 2
        /**
         * Passed as the policy argument to every snapshot open in this file.
         */
        const val conflictResolutionPolicy = 3
        const val errorOfLoadingGameState = "Game State could not be loaded due to unknown error please try again later"
        const val errorOfSavingGameState = "Game State could not be save to cloud due to unknown error.Check your connection"
        /**
         * Milliseconds the status dialog stays visible, passed to every dialog call here.
         */
        const val alerDialogBoxDelay = 3500L
        const val armoursHaveBeenPurchased = "Unlimited Armours have been purchased"
        const val arrowsHaveBeenPurchased = "Unlimited Arrows have been purchased"
        /**
         * Used for the popup message when GameHelper reports both items bought.
         */
        const val bothArmourAndArrowsHaveBeenPurchased = "Both Unlimited Armours and arrows have been purchased"
        const val privacyPolicyURI = "https://policy.example/home"
        const val INTERSTITIAL_AD_ID = "ca-app-pub-0000000000000000/0000000000"
        const val interstitialAdCachesSize = 4 //number of interstitial ad caches
    }
}
