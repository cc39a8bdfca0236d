/*
 * Runs the game's single activity, which sets up ads, Play Games clients and the Play Billing
 * client in onCreate and then, on each resume, refills the ad caches and re-queries in-app
 * purchases when billing is connected. The purchase handlers (checkAnyPurchasesAndAcknowledge,
 * callAcknowledgePurchase with onPurchaseAcknowledgeSuccess, and consumePurchaseList) share
 * GameHelper.levelsJsonConfig: they raise, restore or trim its armour count, fire arrow count and
 * orderID map, then save it with GameHelper.saveGameStateOnPause. Outcomes reach the UI through
 * MainViewModel fields and a status card in the binding, and most card updates first check that
 * the activity is resumed. Rewarded and interstitial ads live in fixed arrays of slots that load
 * asynchronously and are marked busy while showing. saveGameStateToCloud serialises the same
 * config into a Play Games snapshot.
 */
package com.obraro.legendsofraavana

import android.content.Context
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.games.GamesSignInClient
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.PlayGamesSdk
import com.google.android.gms.games.PlayersClient
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.obraro.legendsofraavana.BuyWeaponFragment.InAppProductIdType
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.InAppBillingClient.GameBillingClient
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces.ActivityFragmentErrorDialog
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.ViewModels.MainViewModel
import com.obraro.legendsofraavana.databinding.ActivityMainBinding
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.GameHelper
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as both the billing client holder and the error-dialog host, so the overridden billing
 * fields and the six-argument initiateErrorMessageDialog overload come from those interfaces and
 * are used alongside this class's own helpers.
 */
class MainActivity : AppCompatActivity(), GameBillingClient, ActivityFragmentErrorDialog {
    /**
     * Pairs a purchase with the BillingResult of its acknowledgement, so the result list in
     * callAcknowledgePurchase can be walked later with the purchase still at hand.
     */
    data class AcknowledgementResult(val purchase:Purchase, val billingResult: BillingResult)
    /**
     * One interstitial slot: loadedAd is null until a load succeeds and is cleared again after the
     * ad is dismissed or fails to show, and isAdShowing is true only between
     * onAdShowedFullScreenContent and that clearing.
     */
    data class InterstitialAdInfo(var loadedAd:InterstitialAd? = null, var isAdShowing:Boolean = false)
    /**
     * Set to true in onCreate right after MobileAds.initialize, so initializeAdsCachesAsync only
     * initialises the SDK again if it somehow runs before that point.
     */
    var AdsSdkInitialized = false
    /**
     * One rewarded-ad slot; adLoadTimeInMinutes holds whole minutes since the epoch (milliseconds
     * / 60000) at load time and is compared against the current minute to decide expiry.
     */
    data class RewardedAdsInfo(var loadedAd:RewardedAd ? = null ,var adLoadTimeInMinutes :Long = 0, var isAdShowing:Boolean = false)
    /**
     * Holds the sign-in card text and whether that card is visible, with defaults for a player who
     * is not signed in.
     */
    data class AutenticationUIState(var manualSignInDisplayName:String= "Sign in",
                                    val manualSignInDescription:String = "Sign in to google play game service to store game state to cloud",
                                    var playGameSignInCardVisibility:Boolean = false)

    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Backing field for binding; it is set in onCreate and cleared in onDestroy, so the view
     * binding is not held past the activity's life.
     */
    private var _binding: ActivityMainBinding? = null
    val mainViewModel:MainViewModel by viewModels()
    /**
     * Built once in onCreate and shared by every rewarded-ad load; loadRewardedAd does nothing
     * while it is null.
     */
    private var adRequest:AdRequest ? = null
    override var billingClient:BillingClient?= null
    override var billingClientStateListener:BillingClientStateListener? = null
    override var pendingPurchasesParams: PendingPurchasesParams? = null
    /**
     * Epoch milliseconds of the last purchase query; starting at 0 makes the first connected
     * onResume always query, since the gap from 0 is far above newPurchaseCheckInterval.
     */
    private var lastPurchaseCheckTime:Long = 0L
    /**
     * Counts disconnects since the last successful setup; onBillingServiceDisconnected reconnects
     * only while this stays at or below maxBillinGConnectionRetries, and a setup that returns OK
     * resets it to 0.
     */
    override var billingConnectionRetries = 0
    var gamesSignInClient:GamesSignInClient ? = null
    var gamesSnapShotClient:SnapshotsClient?= null
    var gamesPlayersClient:PlayersClient?= null
    val isMobileAdsInitializeCalled = AtomicBoolean(false)
    /**
     * Five rewarded slots; getNonBusyRewardedAdToDisplay scans them in index order, so the lowest
     * usable index is always chosen first.
     */
    val rewardedAdCache = Array(5){RewardedAdsInfo()}
    /**
     * Records the slot most recently returned by getNonBusyRewardedAdToDisplay.
     */
    var chosenRewardedAd:RewardedAdsInfo? = null
    /**
     * Four interstitial slots, filled by initializeAdsCachesAsync and handed out by
     * getNonBusyInterstitialAdFromCache.
     */
    private val interstitialAdCaches = Array(4){InterstitialAdInfo()}


    // Only valid between onCreate and onDestroy.
    val binding get() = _binding!!

    /**
     * Order matters here: the ads SDK, the Play Games clients and the splash screen are set up
     * before super.onCreate, and the window feature request and the binding inflation happen
     * before setContentView. Billing is built with the purchase listener and pending one-time
     * purchases enabled, and its connection is started before the content view is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        PlayGamesSdk.initialize(this)
        MobileAds.initialize(this)
        // Requests from the listed test device IDs are served as test ads by the Mobile Ads SDK.
        val testDeviceIds = listOf("TEST_DEVICE_ID_PLACEHOLDER")
        val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        MobileAds.setRequestConfiguration(configuration)
        AdsSdkInitialized = true
        adRequest = AdRequest
            .Builder()
            .build()
        gamesSignInClient = PlayGames.getGamesSignInClient(this@MainActivity)
        gamesSnapShotClient = PlayGames.getSnapshotsClient(this@MainActivity)
        gamesPlayersClient = PlayGames.getPlayersClient(this@MainActivity)
        requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE
        // The splash screen API has to be installed before super.onCreate.
        installSplashScreen()

        super.onCreate(savedInstanceState)

        _binding = ActivityMainBinding.inflate(layoutInflater)
        // A window feature request has to come before setContentView, which happens further down.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        this.supportActionBar?.hide()
        //To change display nav bar on swiping up
        val windowInsetsController =
            WindowCompat.getInsetsController(window, window.decorView)
        // With this behaviour the hidden system bars come back only for a moment when the user
        // swipes from the edge.
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE


        // The listener passes the insets on to the default handling, so the views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, windowInsets ->
            windowInsets.isVisible(WindowInsetsCompat.Type.navigationBars()) ||
                    windowInsets.isVisible(WindowInsetsCompat.Type.statusBars())

            ViewCompat.onApplyWindowInsets(view, windowInsets)

        }

        pendingPurchasesParams = PendingPurchasesParams
            .newBuilder()
            .enableOneTimeProducts()
            .build()
        // Automatic service reconnection is enabled on top of the manual retry logic in
        // getBillingConnectionStateListener.
        billingClient = BillingClient
            .newBuilder(this)
            .setListener(getPurchaseUpdateListener(this@MainActivity))
            .enablePendingPurchases(pendingPurchasesParams!!)
            .enableAutoServiceReconnection()
            .build()

        billingClientStateListener = getBillingConnectionStateListener()

        // Both values were just assigned, so this check only guards the non-null assertion.
        if(billingClientStateListener != null && billingClient != null) {
            billingClient?.startConnection(billingClientStateListener!!)
        }


        setContentView(binding.root)

        // Seeds the message-box text, which onPurchaseAcknowledgeSuccess later replaces with a
        // product-specific string.
        mainViewModel.newPurchaseMessages = resources.getString(R.string.message_box_purchase_none)


    }

    /**
     * Each resume refreshes the rewarded slots whose ads have expired, refills the empty
     * interstitial slots, hides the status card, and, when billing is connected, re-queries
     * purchases if a new purchase is waiting or at least newPurchaseCheckInterval seconds have
     * passed. For example, a last check 3,700,000 ms ago gives 3700 s, which is at least 3600, so
     * the query runs; a check 1,000,000 ms ago gives 1000 s, so it is skipped.
     */
    override fun onResume() {
        super.onResume()


        // Orientation was already set in onCreate; it is set again here only if something has
        // changed it.
        if(requestedOrientation != SCREEN_ORIENTATION_LANDSCAPE){
            requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE
        }
        updateAdCacheIfNeeded()
        initializeAdsCachesAsync()
        binding.activityErrorDialogCard.visibility = View.GONE

        // The app name is the idle text for the status card; the other handlers reset the card to
        // it as well.
        binding.activityErrorDialogTextBox.text = resources.getText(R.string.app_name)


        val currentTime = Date().time
        if(billingClient != null && billingClient?.connectionState == BillingClient.ConnectionState.CONNECTED)
        {
            if(mainViewModel.newPurchaseProduct != null ||
                (currentTime - lastPurchaseCheckTime) / 1000 >= newPurchaseCheckInterval)
            {
                checkAnyPurchasesAndAcknowledge(BillingClient.ProductType.INAPP)
                lastPurchaseCheckTime = currentTime
            }
        }
        // newPurchaseProduct is set by onPurchaseAcknowledgeSuccess, and it is cleared right after
        // this message so that the notice shows only once.
        if(mainViewModel.newPurchaseProduct != null) {
            initiateErrorMessageDialog("A purchased product have been found - ${mainViewModel.newPurchaseProduct}" +
                    ". Weapon inventory will be updated")
        }
        mainViewModel.newPurchaseProduct = null

    }

    /**
     * After this the binding getter throws, which is why the UI updates elsewhere check the
     * lifecycle state before touching views.
     */
    override fun onDestroy() {
        _binding = null
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds the AppBarConfiguration from the current nav graph on every call, so
     * appBarConfiguration is only set once Up has been pressed.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_content_main)
        appBarConfiguration = AppBarConfiguration(navController.graph)
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }

    /**
     * Loads asynchronously into the given slot and records the load minute; the free-weapon button
     * trigger is posted whether the load succeeds or fails, so observers can refresh either way.
     * Without an AdRequest nothing is loaded and no trigger is posted.
     */
    fun loadRewardedAd(adContainer:RewardedAdsInfo){

        if(adRequest != null)
        RewardedAd.load(this,"YOUR_REWARDED_AD_UNIT_ID",
            adRequest!!, object: RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mainViewModel.freeWeaponButtonTrigger.postValue(true)
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    adContainer.loadedAd = ad
                    // Stores whole minutes since the epoch; loadNewIfAdExpired and
                    // checkIfAdExpired compare against this value.
                    adContainer.adLoadTimeInMinutes = Date().time/60000
                    adContainer.isAdShowing = false
                    mainViewModel.freeWeaponButtonTrigger.postValue(true)

                }
            })
    }

    /**
     * Reloads when the slot is empty or its ad is at least 50 minutes old. For example, an ad
     * loaded at minute 1000 is kept at minute 1049 (gap 49) and reloaded at minute 1050 (gap 50).
     */
    fun loadNewIfAdExpired(adContainer:RewardedAdsInfo) {
        val currentTimeMin = Date().time / (1000 * 60)
        if ((adContainer.loadedAd == null) || (currentTimeMin - adContainer.adLoadTimeInMinutes) >= 50)
            loadRewardedAd(adContainer)
    }

    /**
     * Uses the same rule as loadNewIfAdExpired: an empty slot counts as expired, and so does an ad
     * whose load minute is 50 or more minutes back.
     */
    fun checkIfAdExpired(adContainer: RewardedAdsInfo):Boolean {
        return (adContainer.loadedAd == null) ||
                (Date().time / (1000 * 60) - adContainer.adLoadTimeInMinutes) >= 50
    }

    /**
     * Returns the lowest-index slot that holds an ad and is not showing it, or null when all four
     * are empty or busy; it does not start any loads.
     */
    fun getNonBusyInterstitialAdFromCache():InterstitialAdInfo?
    {
        for(i in 0 until interstitialAdCaches.size)
        {
            if(interstitialAdCaches[i].loadedAd != null && !interstitialAdCaches[i].isAdShowing )
                return interstitialAdCaches[i]
        }
        return null
    }

    /**
     * Attaches a full-screen callback and shows the ad when the slot holds one that is not already
     * showing. Dismissal or a failure to show empties the slot so that a later load can refill it.
     * An empty slot starts a load instead, so nothing is shown on that call, and a slot that is
     * already showing is left alone.
     */
    fun showInterstitial(adInfo:InterstitialAdInfo)
    {
        if(adInfo.loadedAd != null)
        {
            if(!adInfo.isAdShowing){
                adInfo.loadedAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdShowedFullScreenContent() {
                        adInfo.isAdShowing = true
                    }

                    override fun onAdDismissedFullScreenContent() {
                        adInfo.loadedAd = null
                        adInfo.isAdShowing = false
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        adInfo.loadedAd = null
                        adInfo.isAdShowing = false
                    }
                }
                adInfo.loadedAd?.show(this)
            }
        }
        else
        {
            loadInterstitialAd(adInfo)
        }
    }

    /**
     * In async mode the SDK initialisation check runs off the main thread and then switches to the
     * UI thread for the loads. With loadAsync false, the loads run at once on the calling thread.
     * Slots that are showing or already filled are skipped by loadInterstitialAd either way.
     */
    fun initializeAdsCachesAsync(loadAsync:Boolean = true){


        if(loadAsync) {
            lifecycleScope.launch(Dispatchers.IO) {
                if (!AdsSdkInitialized)
                    MobileAds.initialize(this@MainActivity)

                this@MainActivity.runOnUiThread {
                    for (adContainer in interstitialAdCaches)
                        loadInterstitialAd(adContainer)
                }
            }
        }
        else
        {
            for(adContainer in interstitialAdCaches)
                loadInterstitialAd(adContainer)
        }
    }

    /**
     * The early return stops a second load into a busy or filled slot; a failed load leaves the
     * slot empty so that the next call tries again.
     */
    private fun loadInterstitialAd(adInfo:InterstitialAdInfo){
        if(adInfo.isAdShowing || adInfo.loadedAd != null)
            return

        // Builds its own request instead of using the adRequest field, so interstitial loads do
        // not depend on onCreate having set it.
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this,
            "YOUR_INTERSTITIAL_AD_UNIT_ID",
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    adInfo.loadedAd = ad
                    adInfo.isAdShowing = false
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adInfo.loadedAd = null
                }
            })
    }
    /**
     * Goes through every rewarded slot and reloads only those that are empty or at least 50
     * minutes old; each reload finishes later through its callback.
     */
    fun updateAdCacheIfNeeded()
    {

        if(adRequest == null)
        {
            AdRequest
                .Builder()
                .build()
        }
        for(adContainer in rewardedAdCache)
        {

            loadNewIfAdExpired(adContainer)
        }
    }
    /**
     * Counts the slots that are unusable (empty, expired or showing); when all five are unusable
     * it starts reloads, which complete asynchronously and so cannot help this call. It then
     * returns the first usable slot and records it in chosenRewardedAd, or returns null. For
     * example, if every slot is expired, reloads start and null comes back.
     */
    fun getNonBusyRewardedAdToDisplay():RewardedAdsInfo?
    {
        var count = 0
        for(i in rewardedAdCache)
        {
            if(i.loadedAd == null || checkIfAdExpired(i) || i.isAdShowing)
                count++
        }

        if(count>=rewardedAdCache.size){
            updateAdCacheIfNeeded()
        }
        for(i in rewardedAdCache)
        {
            if(i.loadedAd != null && !i.isAdShowing && !checkIfAdExpired(i))
                {
                    chosenRewardedAd = i
                return i
                }
        }
        return null
    }

    /**
     * Handles results from purchase flows. On OK with purchases, the list is passed to
     * onPurchaseUpdated in a coroutine and a success message is shown at once, before that
     * processing finishes. Every other response code only shows a message, and an OK with an empty
     * or null list is reported as no new purchase.
     */
    override fun getPurchaseUpdateListener(context: Context): PurchasesUpdatedListener {
        return PurchasesUpdatedListener { billingResult, purchaseList ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {

                    if (purchaseList != null && purchaseList.isNotEmpty()){
                        lifecycleScope.launch { onPurchaseUpdated(purchaseList) }

                        this.initiateErrorMessageDialog( "Purchase successful")

                    }
                    else
                    {
                        this.initiateErrorMessageDialog( "No new purchase found")

                    }
                }
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    this.initiateErrorMessageDialog( "Player cancelled the purchase order")

                }
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                BillingClient.BillingResponseCode.ERROR,
                BillingClient.BillingResponseCode.NETWORK_ERROR
                -> {
                    this.initiateErrorMessageDialog( "Could Not process order.Check network")
                }
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                {
                    this.initiateErrorMessageDialog( "Could Not Set up app store for the device.Make sure you are log in to google play store")
                }
                else -> {
                    this.initiateErrorMessageDialog( "Could Not process order due to some issue. Please Try again later. Or try getting free weapons")

                }
            }
        }
    }


    /**
     * On successful setup, the retry count is reset, purchases are queried right away and the
     * check time is stamped, so the next onResume waits a full interval. Failed setups only show a
     * message.
     */
    fun getBillingConnectionStateListener() :BillingClientStateListener{

        return object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        billingConnectionRetries = 0
                        this@MainActivity.checkAnyPurchasesAndAcknowledge(BillingClient.ProductType.INAPP)
                        lastPurchaseCheckTime = Date().time
                        initiateErrorMessageDialog( "Checking if any weapons purchased")
                    }
                    BillingClient.BillingResponseCode.USER_CANCELED -> {
                        this@MainActivity.initiateErrorMessageDialog( "Player cancelled the purchase order")
                    }
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                    BillingClient.BillingResponseCode.ERROR,
                    BillingClient.BillingResponseCode.NETWORK_ERROR
                    -> {
                        this@MainActivity.initiateErrorMessageDialog( "Could Not Set up app store.Check network")
                    }
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                    {
                        this@MainActivity.initiateErrorMessageDialog( "Could Not Set up app store for the device.Make sure you are log in to google play store")
                    }
                    else -> {
                        this@MainActivity.initiateErrorMessageDialog( "Could Not Set up store purchase client")

                    }
                }
            }

            /**
             * Reconnects up to maxBillinGConnectionRetries times. For example, disconnects raise
             * the count to 1, 2, 3 and 4 and each one reconnects, while a fifth disconnect makes
             * it 5 and no reconnect is attempted.
             */
            override fun onBillingServiceDisconnected() {
                billingConnectionRetries++
                if(billingConnectionRetries <= maxBillinGConnectionRetries)
                    if(billingClientStateListener != null && billingClient != null) {
                        billingClient?.startConnection(billingClientStateListener!!)
                    }
            }

        }
    }

    /**
     * Shows a syncing notice, then asks Billing for owned purchases of productType. An OK with
     * purchases hands the list to checkPurchaseListAndAcknowledge. An OK with an empty list clears
     * the recorded order IDs, trims the inventory, flags the query as done and saves. Any other
     * response trims, flags and saves without clearing the order IDs.
     */
    fun checkAnyPurchasesAndAcknowledge(productType:String = BillingClient.ProductType.INAPP) {
        if(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
            this.runOnUiThread {
                this.binding.activityErrorDialogCard.visibility = View.VISIBLE
                this.binding.activityErrorDialogTextBox.text = "Syncing weapon inventory.."
            }

        // Without a client the order map is cleared and the inventory trimmed; the query call
        // below is then skipped by the safe call, so no flag is set and nothing is saved.
        if(billingClient == null)
        {
            GameHelper.levelsJsonConfig?.orderID?.clear()
            clearWeaponInventoryFromLocalJson()
            initiateErrorMessageDialog(
                "Could not sync purchased weapon inventory.Check for network")

        }
        this.billingClient?.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
            .setProductType(productType).build()
        ) { billingResult, purchaseList ->

            if(this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                this.runOnUiThread {
                    this.binding.activityErrorDialogCard.visibility = View.GONE
                    this.binding.activityErrorDialogTextBox.text = resources.getString(R.string.app_name)
                }

            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    if(purchaseList.isNotEmpty()) {
                        lifecycleScope.launch {
                            checkPurchaseListAndAcknowledge(purchaseList)
                        }

                    }
                    else
                    {
                        // Nothing is cleared, flagged or saved when no level config has been
                        // loaded; only the message is shown.
                        GameHelper.levelsJsonConfig?.let {
                                it.orderID.clear()
                                clearWeaponInventoryFromLocalJson()
                                mainViewModel.purchaseQueryDone = true
                            GameHelper.saveGameStateOnPause(this,"LevelConfiguration.txt")

                            }
                        this.initiateErrorMessageDialog( "No New/past purchases found. Go to game weapon store to buy weapons")


                    }

                }
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    this.initiateErrorMessageDialog( "Player cancelled the purchase order")

                }
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                BillingClient.BillingResponseCode.ERROR,
                BillingClient.BillingResponseCode.NETWORK_ERROR
                -> {
                    this.initiateErrorMessageDialog( "Could Not Set up game weapon store.Check network")
                }
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                {
                    this.initiateErrorMessageDialog( "Could Not Set up game weapon store for the device.Make sure you are log in to google play store")
                }
                else -> {
                    this.initiateErrorMessageDialog( "Could Not Set up store purchase client")

                }
            }

            // Non-OK responses keep the order IDs but still trim the inventory through
            // clearWeaponInventoryFromLocalJson, mark the query done and save.
            if(billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                clearWeaponInventoryFromLocalJson()
                mainViewModel.purchaseQueryDone = true
                GameHelper.saveGameStateOnPause(this,"LevelConfiguration.txt")
            }


        }

    }

    /**
     * Trims the armour and fire arrow counts. Armour above 80 has 999 taken off and is then kept
     * at 0 or more, so 1000 becomes 1, 999 becomes 0, 500 becomes 0 and 80 is left as it is. Fire
     * arrow above 500000 has 500000 taken off (500010 becomes 10), a value from 241 to 500000
     * becomes 4, and 240 or below is left unchanged, as is a missing entry.
     */
    private fun clearWeaponInventoryFromLocalJson()
    {
        GameHelper.levelsJsonConfig?.let { jsonConfig ->

            if(jsonConfig.currentBrahmaArmourInventory > 80)
                jsonConfig.currentBrahmaArmourInventory -= 999
            if(jsonConfig.currentBrahmaArmourInventory < 0 )
                jsonConfig.currentBrahmaArmourInventory = 0

            jsonConfig.currentInventory[WeaponType.BowFireArrow]?.let{
                if(it >240)
                {
                    if(it > 500000)
                        jsonConfig.currentInventory[WeaponType.BowFireArrow] = it  - 500000
                    else
                        jsonConfig.currentInventory[WeaponType.BowFireArrow] = 4
                }

            }
        }
    }
    /**
     * Applies the same fire arrow rule as clearWeaponInventoryFromLocalJson, except that values
     * from 241 to 500000 drop to 0 instead of 4; armour is untouched.
     */
    private fun clearFireArrowInventoryFromLocalJson()
    {
        GameHelper.levelsJsonConfig?.let { jsonConfig ->

            jsonConfig.currentInventory[WeaponType.BowFireArrow]?.let {
                if (it > 240) {
                    if (it > 500000)
                        jsonConfig.currentInventory[WeaponType.BowFireArrow] = it - 500000
                    else
                        jsonConfig.currentInventory[WeaponType.BowFireArrow] = 0
                }
            }
        }
    }
    /**
     * Applies only the armour part of clearWeaponInventoryFromLocalJson: above 80 take off 999,
     * then keep the result at 0 or more.
     */
    private fun clearArmourInventoryFromLocalJson()
    {
        GameHelper.levelsJsonConfig?.let { jsonConfig ->

            if(jsonConfig.currentBrahmaArmourInventory > 80)
                jsonConfig.currentBrahmaArmourInventory -= 999
            if(jsonConfig.currentBrahmaArmourInventory < 0 )
                jsonConfig.currentBrahmaArmourInventory = 0

        }
    }

    /**
     * Handles each purchase according to its state. A purchased but unacknowledged one is
     * acknowledged off the main thread and its results are applied. A purchased and acknowledged
     * one has its grants set again from its product list. Any other state, such as pending, has
     * its grants and order ID removed. Each path ends by signalling completion or an error through
     * the view model and a message.
     */
    suspend fun callAcknowledgePurchase(purchaseList:MutableList<Purchase>){

        val acknowledgementResult = mutableListOf<AcknowledgementResult>()

        for(purchase in purchaseList){

            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged) {
                    this@MainActivity.runOnUiThread {
                        if(this@MainActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {

                            this@MainActivity.binding.activityErrorDialogCard.visibility = View.VISIBLE
                            this@MainActivity.binding.activityErrorDialogTextBox.text = resources.getText(R.string.adding_to_inventory)
                        }
                    }
                    // The builder itself is passed along without build();
                    // acknowledgePurchaseResult receives it in that form.
                    val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)

                    val ackPurchaseResult = withContext(Dispatchers.IO) {
                        this@MainActivity.acknowledgePurchaseResult(acknowledgePurchaseParams)
                    }
                    // A null result adds nothing, so if no result has been collected yet, the else
                    // branch further down reports that the purchase could not be verified.
                    ackPurchaseResult?.let {
                        acknowledgementResult.add(
                            AcknowledgementResult(
                                purchase,
                                it))
                    }

                    // Results collected so far are processed after every acknowledgement
                    if(acknowledgementResult.isNotEmpty())
                    {
                        for(content in acknowledgementResult) {
                            when (content.billingResult.responseCode) {
                                BillingClient.BillingResponseCode.OK -> {

                                    onPurchaseAcknowledgeSuccess(content)

                                }
                                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                                BillingClient.BillingResponseCode.ERROR,
                                BillingClient.BillingResponseCode.NETWORK_ERROR
                                -> {
                                    mainViewModel.purchaseQueryDone = true
                                    this@MainActivity.initiateErrorMessageDialog( "Could not complete purchase.Check network. If payment done it will be refunded")

                                }
                                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                                    mainViewModel.purchaseQueryDone = true
                                    this@MainActivity.initiateErrorMessageDialog( "Billing unavailable.Make sure you are log in to google play store")
                                }

                                else -> {
                                }
                            }
                        }

                    }
                    else
                    {
                        mainViewModel.purchaseQueryDone = true
                        this@MainActivity.initiateErrorMessageDialog( "Couldn't Verify purchase.Weapon inventory not updated will be updated later on relaunch")

                    }
                }
                else
                {
                    // Restoring an acknowledged purchase sets fixed amounts rather than adding to
                    // them, so running it again gives the same inventory. It requires an order ID,
                    // and each order ID is recorded in the map only the first time it is seen.
                    this@MainActivity.initiateErrorMessageDialog( "Checking for any weapon purchases and adding it to inventory. Check message box above")
                    mainViewModel.previousPurchaseDetected = true
                    GameHelper.levelsJsonConfig?.let { jsonConfig ->

                        if(purchase.orderId != null)
                        {
                            if(purchase.products.contains("com.obraro.legendsofraavana.brahmaarmourandfirearrow")
                                || purchase.products.contains("com.obraro.legendsofraavana.brahmaarmour"))
                            {

                                // Sets the value rather than adding to it. An armour-only product
                                // also drops any fire arrow count above 240 through
                                // clearFireArrowInventoryFromLocalJson, while the combined product
                                // keeps the fire arrow count and lets the next block set it.
                                jsonConfig.currentBrahmaArmourInventory = 999

                                    if(!purchase.products.contains( "com.obraro.legendsofraavana.brahmaarmourandfirearrow") )
                                        clearFireArrowInventoryFromLocalJson()
                                    if(!jsonConfig.orderID.containsKey(purchase.orderId!!)) {

                                        if(!purchase.products.contains( "com.obraro.legendsofraavana.brahmaarmourandfirearrow") )
                                        jsonConfig.orderID.put(purchase.orderId!!,
                                            InAppProductIdType.BrahmaArmour.productIDString)
                                        else
                                            jsonConfig.orderID.put(purchase.orderId!!,
                                                InAppProductIdType.ArmourAndArrow.productIDString)

                                    }
                                    mainViewModel.previousPurchaseProduct = jsonConfig.orderID[purchase.orderId]


                            }
                            // The combined product matches both this block and the one above, so
                            // it gets armour 999 and fire arrow 500000. A fire-arrow-only product
                            // runs clearArmourInventoryFromLocalJson instead, and a missing fire
                            // arrow entry is not created.
                            if(purchase.products.contains( "com.obraro.legendsofraavana.brahmaarmourandfirearrow")
                                || purchase.products.contains("com.obraro.legendsofraavana.firearrow"))
                            {
                                jsonConfig.currentInventory[WeaponType.BowFireArrow]?.let {
                                    jsonConfig.currentInventory[WeaponType.BowFireArrow] = 500000
                                }

                                if(!purchase.products.contains( "com.obraro.legendsofraavana.brahmaarmourandfirearrow") )
                                    clearArmourInventoryFromLocalJson()

                                if(!jsonConfig.orderID.containsKey(purchase.orderId!!)) {
                                    if(!purchase.products.contains( "com.obraro.legendsofraavana.brahmaarmourandfirearrow") )
                                    jsonConfig.orderID.put(purchase.orderId!!,
                                        InAppProductIdType.FireArrow.productIDString)
                                    else
                                        jsonConfig.orderID.put(purchase.orderId!!,
                                            InAppProductIdType.ArmourAndArrow.productIDString)

                            }

                                this@MainActivity.mainViewModel.previousPurchaseProduct = jsonConfig.orderID[purchase.orderId]
                            }

                        }
                    }

                    // markPurchaseQueryDone runs on the main thread whatever the level config
                    // holds.
                    withContext(Dispatchers.Main) {
                        markPurchaseQueryDone()
                    }
                }

            }
            else
            {
                // A purchase that is not in the PURCHASED state takes back one armour grant (minus
                // 999, kept at 0 or more) and trims fire arrow as in the clear helpers but down to
                // 0. For example, armour 1200 becomes 201 and fire arrow 500030 becomes 30. The
                // completion call runs only when a config is loaded.
                GameHelper.levelsJsonConfig?.let { jsonConfig ->
                jsonConfig.orderID.remove(purchase.orderId)
                jsonConfig.currentBrahmaArmourInventory -= 999
                if(jsonConfig.currentBrahmaArmourInventory < 0)
                    jsonConfig.currentBrahmaArmourInventory = 0
                jsonConfig.currentInventory[WeaponType.BowFireArrow]?.let {
                    if(it > 500000)
                        jsonConfig.currentInventory[WeaponType.BowFireArrow] = it -500000
                    else
                        jsonConfig.currentInventory[WeaponType.BowFireArrow] = 0 }
                    withContext(Dispatchers.Main) {
                        markPurchaseQueryDoneNested() }

                }
                this@MainActivity.initiateErrorMessageDialog( "No New purchases found.Complete any pending purchase")

            }
        }
    }

    /**
     * Applies the grants of one acknowledged purchase per product ID, scaled by its quantity.
     * Armour at 80 or below is added to and above 80 is replaced: 50 with quantity 2 gives 2048,
     * while 1049 with quantity 1 gives 999. Fire arrow works the same way with a threshold of 240
     * and 500000 per unit, but only if the entry already exists. It then records the order ID,
     * sets the new-purchase fields that onResume reports, marks the query done and saves on the
     * main thread.
     */
    private suspend fun onPurchaseAcknowledgeSuccess(acknowledgementResult:AcknowledgementResult){


        acknowledgementResult.purchase.products.forEach{ sku ->
            when(sku) {
                "com.obraro.legendsofraavana.brahmaarmour" -> {
                    GameHelper.levelsJsonConfig?.let {
                        if (it.currentBrahmaArmourInventory <= 80)
                            it.currentBrahmaArmourInventory += 999 * acknowledgementResult.purchase.quantity
                        else
                            it.currentBrahmaArmourInventory = 999 * acknowledgementResult.purchase.quantity
                        if (acknowledgementResult.purchase.orderId != null)
                            it.orderID.put(
                                acknowledgementResult.purchase.orderId!!,
                                InAppProductIdType.BrahmaArmour.productIDString
                            )
                    }
                    mainViewModel.newPurchaseProduct = InAppProductIdType.getSimpleProductName(
                        InAppProductIdType.BrahmaArmour
                    )
                    mainViewModel.newPurchaseMessages = resources.getString(R.string.message_box_purchase_armour)
                    mainViewModel.newMessageToggle = true

                }

                "com.obraro.legendsofraavana.firearrow" -> {
                    GameHelper.levelsJsonConfig?.let {
                        it.currentInventory[WeaponType.BowFireArrow]?.let { inventoryVal ->
                            if (inventoryVal <= 240)
                                it.currentInventory[WeaponType.BowFireArrow] =
                                    inventoryVal + 500000 * acknowledgementResult.purchase.quantity
                            else
                                it.currentInventory[WeaponType.BowFireArrow] =
                                    500000 * acknowledgementResult.purchase.quantity
                        }
                        if (acknowledgementResult.purchase.orderId != null)
                            it.orderID.put(
                                acknowledgementResult.purchase.orderId!!,
                                InAppProductIdType.FireArrow.productIDString
                            )
                    }

                    mainViewModel.newPurchaseProduct = InAppProductIdType.getSimpleProductName(
                        InAppProductIdType.FireArrow
                    )
                    mainViewModel.newPurchaseMessages = resources.getString(R.string.message_box_purchase_arrow)
                    mainViewModel.newMessageToggle = true

                }
                "com.obraro.legendsofraavana.brahmaarmourandfirearrow" ->
                {
                    GameHelper.levelsJsonConfig?.let {
                        if(it.currentBrahmaArmourInventory <=80)
                            it.currentBrahmaArmourInventory += 999 * acknowledgementResult.purchase.quantity
                        else
                            it.currentBrahmaArmourInventory = 999 * acknowledgementResult.purchase.quantity
                        it.currentInventory[WeaponType.BowFireArrow]?.let { inventoryVal ->
                            if(inventoryVal <=240)
                                it.currentInventory[WeaponType.BowFireArrow] =
                                    inventoryVal + 500000 * acknowledgementResult.purchase.quantity
                            else
                                it.currentInventory[WeaponType.BowFireArrow] =
                                    500000 * acknowledgementResult.purchase.quantity
                        }
                        if(acknowledgementResult.purchase.orderId != null)
                            it.orderID.put(acknowledgementResult.purchase.orderId!!,
                                InAppProductIdType.ArmourAndArrow.productIDString)


                    }

                    mainViewModel.newPurchaseProduct = InAppProductIdType.getSimpleProductName(
                        InAppProductIdType.ArmourAndArrow)
                    mainViewModel.newPurchaseMessages = resources.getString(R.string.message_box_purchase_armour_arrow)
                    mainViewModel.newMessageToggle = true
                }

            }

        }
        // This is set after every product ID has been processed, so observers see the query as
        // done only once all grants are in place.
        mainViewModel.purchaseQueryDone = true

        withContext(Dispatchers.Main) {
            GameHelper.saveGameStateOnPause(this@MainActivity,"LevelConfiguration.txt")
        }

    }

    /**
     * Consumes each purchase off the main thread and keeps the pairs whose result is not null,
     * then sets (not adds) the inventory for each product ID from the purchase quantity. For
     * example, armour with quantity 3 becomes 2997. It saves once after all pairs are applied, and
     * if no result came back it shows a retry message and saves nothing. The status card is shown
     * here without a lifecycle check and is not hidden again in this method.
     */
    suspend fun consumePurchaseList(purchaseList:MutableList<Purchase>){
        runOnUiThread {
            binding.activityErrorDialogCard.visibility = View.VISIBLE
            binding.activityErrorDialogTextBox.text = resources.getText(R.string.adding_to_inventory)
        }
        val consumeResultList = mutableListOf<Pair<Purchase,ConsumeResult>>()
        for(purchase in purchaseList)
        {
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            val consumeResult = withContext(Dispatchers.IO) {
                this@MainActivity.consumePurchaseResult(purchase, consumeParams)
            }
            consumeResult?.let { consumeResultList.add(Pair(purchase, it)) }

        }
        if(consumeResultList.isNotEmpty())
        {
            for(result in  consumeResultList) {
                    for (sku in result.first.products) {

                        when (sku) {
                            "com.obraro.legendsofraavana.brahmaarmour" -> {
                                GameHelper.levelsJsonConfig?.let {

                                    it.currentBrahmaArmourInventory = 999 * result.first.quantity
                                    if(result.first.orderId != null)
                                        it.orderID.put(result.first.orderId!!,InAppProductIdType.BrahmaArmour.productIDString)

                                }

                            }
                            "com.obraro.legendsofraavana.firearrow" -> {
                                GameHelper.levelsJsonConfig?.let { jsonConfig ->

                                    jsonConfig.currentInventory[WeaponType.BowFireArrow]?.let {
                                        jsonConfig.currentInventory[WeaponType.BowFireArrow] = 500000 * result.first.quantity
                                    }
                                    if(result.first.orderId != null)
                                        jsonConfig.orderID.put(result.first.orderId!!,InAppProductIdType.FireArrow.productIDString)

                                }

                            }
                            "com.obraro.legendsofraavana.brahmaarmourandfirearrow" ->
                            {
                                GameHelper.levelsJsonConfig?.let { jsonConfig ->
                                    jsonConfig.currentBrahmaArmourInventory = 999 * result.first.quantity
                                    jsonConfig.currentInventory[WeaponType.BowFireArrow]?.let {
                                        jsonConfig.currentInventory[WeaponType.BowFireArrow] = 500000 * result.first.quantity
                                    }
                                    if(result.first.orderId != null )
                                        jsonConfig.orderID.put(result.first.orderId!!,InAppProductIdType.ArmourAndArrow.productIDString)

                                }

                            }

                        }

                    }


            }
            GameHelper.saveGameStateOnPause(this@MainActivity,"LevelConfiguration.txt")
        }
        else
        {
            this@MainActivity.initiateErrorMessageDialog( "Could Not add purchase to inventory. Will Try again later")
        }

    }

    /**
     * Opens the named snapshot, creating it if missing and resolving conflicts by most recent
     * modification. On success it writes the Gson JSON of GameHelper.levelsJsonConfig into it and
     * commits. On failure it shows errorMsg or the default failure text and launches
     * retrySaveGameStateToCloud.
     */
    fun saveGameStateToCloud(stateId:String = "LegendsOfRaavana1SavedGame2621993",
                             errorMsg:String? = null)
    {
        if(gamesSnapShotClient == null)
            gamesSnapShotClient = PlayGames.getSnapshotsClient(this@MainActivity)
        val task = gamesSnapShotClient!!.open(stateId,
                true,
                SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
        task.addOnFailureListener { taskT ->
            if(this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                this.runOnUiThread {
                    binding.activityErrorDialogCard.visibility = View.VISIBLE
                    binding.activityErrorDialogTextBox.text = errorMsg ?: resources.getText(R.string.snapshot_task_failure)
                }
            this.lifecycleScope.launch {
                retrySaveGameStateToCloud()
            }
        }

        // The complete listener also fires after a failure, but isSuccessful is false then, so
        // only the failure listener acts.
        task.addOnCompleteListener { taskT ->
            if(taskT.isSuccessful)
            {
                // When the open reports a conflict, the conflicting snapshot is written; otherwise
                // the opened data is.
                val newSnapshot:Snapshot? = if(taskT.result.isConflict) taskT.result.conflict?.snapshot else taskT.result.data
                if(newSnapshot!= null && GameHelper.levelsJsonConfig != null)
                {
                    var saveContents:String? = null
                    try {
                         saveContents = GameHelper.gson.toJson(GameHelper.levelsJsonConfig!!)
                    }
                    catch (e:Exception)
                    {
                        this@MainActivity.initiateErrorMessageDialog( "Game State could not be save to cloud due to unknown error.Check your connection")

                    }
                    // Serialisation errors leave saveContents null, so nothing is written or
                    // committed after the error message.
                    if(saveContents != null) {
                        val snapshotContents = saveContents.toByteArray()
                        newSnapshot.snapshotContents.writeBytes(snapshotContents)

                        val snapshotMetaChange = SnapshotMetadataChange.Builder()
                            .setDescription("Saved Game progress like last passed level, weapon inventory etc")
                            .build()
                        gamesSnapShotClient!!.commitAndClose(newSnapshot,snapshotMetaChange)


                        this@MainActivity.initiateErrorMessageDialog( "Purchase added to cloud inventory")
                    }

                }
            }

        }

    }


    /**
     * Shows a message only while the activity is resumed, switching to the UI thread and passing
     * the message, a fixed title-like string, 3500L, the activity's lifecycleScope and the status
     * card views to the six-argument overload. Calls from other states are dropped silently.
     */
    private fun initiateErrorMessageDialog(msg:String = "WeaponAdded")
    {
        if(this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
            this.runOnUiThread {
                this@MainActivity.initiateErrorMessageDialog(msg, "Initializing weapon store", 3500L,
                    this@MainActivity.lifecycleScope,
                    this@MainActivity.binding.activityErrorDialogCard, this@MainActivity.binding.activityErrorDialogTextBox )
            }

    }

    /**
     * Touches views directly without switching threads, so callers must already be on the UI
     * thread; it does nothing unless the activity is resumed.
     */
    fun hideStatusDialog() {
        if(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            binding.activityErrorDialogCard.visibility = View.GONE
            binding.activityErrorDialogTextBox.text = resources.getText(R.string.app_name)
        }
    }

    companion object {
        const val maxBillinGConnectionRetries = 4
        const val newPurchaseCheckInterval:Long = 3600 // seconds
    }
}
