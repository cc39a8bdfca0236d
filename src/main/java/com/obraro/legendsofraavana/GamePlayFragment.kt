/*
 * Runs one game level on screen: a jME render surface with Android controls laid over it, all kept
 * in step with a shared GameplayViewModel. onCreateView sets up the surface and attaches a
 * LegendsOfRaavana game to it. It also builds the weapon inventory from the saved
 * GameHelper.levelsJsonConfig, applying the trial and purchase rules, and hands that inventory to
 * the view model. onViewCreated wires the button listeners and the LiveData and field observers
 * that copy view model state into the views, and onClick handles taps on the weapon grid. The view
 * model is first created in onCreateView, and the HUD stays hidden until the renderer-completed
 * callback registered by setSplashScreen runs. Asynchronous callbacks reach views through the
 * nullable _binding, because onDestroyView clears it.
 */
package com.obraro.legendsofraavana

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.jme3.util.PrimitiveAllocator
import com.obraro.legendsofraavana.Adapters.SpacesItemDecoration
import com.obraro.legendsofraavana.Adapters.WeaponListAdapter
import com.obraro.legendsofraavana.Interfaces.FragmentAbstract
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.data.WeaponListItem
import com.obraro.legendsofraavana.databinding.FragmentGameplayBinding
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.GameHelper
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Hosts the game surface and the HUD, and receives weapon-grid taps as the adapter's
 * ItemViewClickListener.
 */
class GamePlayFragment :
    FragmentAbstract(),
    WeaponListAdapter.ItemViewClickListener {
    /**
     * Set in onCreateView and cleared in onDestroyView. The non-null binding getter throws outside
     * that window, so code that can run later reads _binding with safe calls.
     */
    private var _binding: FragmentGameplayBinding? = null
    val binding: FragmentGameplayBinding
        get() = _binding!!
    override var currentAnimator: Animator? = null
    /**
     * Flipped only when a weapon-list scale animation ends, so during an animation it still holds
     * the state from before the click.
     */
    internal var isRecyclerViewOpen = false
    /**
     * Stays false from onCreateView until the renderer-completed callback runs. The
     * textNotification observer ignores messages while it is false.
     */
    var isRendererLoaded = false

    /**
     * Created on the first click of the selected-weapon button and then reused for both the open
     * and the close animation of the weapon list.
     */
    private var recyclerViewAnimationListener: AnimatorListenerAdapter? = null

    /**
     * Holds only the most recent hide-notification coroutine, so a newer notification can cancel
     * the pending hide of an older one.
     */
    private var notificationHideJob: Job? = null

    data class InterstitialAdCaches(
        val time: Long,
        val ad: InterstitialAd
    )

    private val TAG = "Ads"

    private var mInterstitialAd = object : InterstitialAdLoadCallback() {}

    /**
     * Adding a fresh SupervisorJob replaces the lifecycle job in the combined context. Coroutines
     * launched here keep the lifecycle dispatcher, a failing child does not cancel its siblings,
     * and uncaught exceptions are printed instead of being rethrown.
     */
    val notificationScope = CoroutineScope(lifecycleScope.coroutineContext + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->
        throwable.printStackTrace()
    })

    /**
     * Read from the host activity on each access. requireActivity throws if the fragment is
     * detached, and the cast throws if the host is not a GameplayActivity.
     */
    private val currentLevelClicked: Int
        get() = (requireActivity() as GameplayActivity).clickedLevel

    private val currentSubLevelClicked: Int
        get() = (requireActivity() as GameplayActivity).subLevelclicked

    /**
     * Created lazily on first access, which happens in onCreateView. The level and sub-level are
     * read from the activity only at that moment, through the factory returned by fetchViewModel.
     */
    internal val gameplayViewModel: GameplayViewModel by viewModels {
        GameplayViewModel.fetchViewModel(currentLevelClicked, currentSubLevelClicked)
    }

    /**
     * Builds the view hierarchy, configures and starts the renderer, and fills the view model's
     * weapon inventory before any observer in onViewCreated reads it.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Chooses PrimitiveAllocator as jME's buffer allocator. It is set before the surface or
        // game is created here, so the engine's buffer allocation can pick it up.
        System.setProperty("com.jme3.BufferAllocatorImplementation", PrimitiveAllocator::class.java.name)
        _binding = FragmentGameplayBinding.inflate(inflater, container, false)

        /* Initialize our JMESurfaceView */
        with(binding.jmeSurfaceView) {
            // The EGL surface asks for 24 colour bits, no alpha, a 16-bit depth buffer, no
            // multisampling and no stencil buffer.
            setEglBitsPerPixel(24)
            setEglAlphaBits(0)
            setEglDepthBits(16)
            setEglSamples(0)
            setEglStencilBits(0)
            setFrameRate(-1)
            setUseJoyStickEvents(false)
            setShowErrorDialog(false)
            setExitOnEscPressed(true)
            setDestructionPolicy(JmeSurfaceView.DestructionPolicy.DESTROY_WHEN_FINISH)
        }
        // The completion callback is registered before startRenderer, so it is already in place
        // when the renderer finishes loading.
        setSplashScreen(binding.jmeSurfaceView)

        // Initial instantiation of mapView
        binding.gameMapView.visibility = View.GONE
        // This first read of gameplayViewModel triggers its creation through the factory above.
        binding.gameMapView.subLevel = gameplayViewModel.currentSubLevel

        binding.selectedWeaponItem.visibility = View.GONE
        // The weapon button and game pad stay hidden behind the splash until the
        // renderer-completed callback makes them visible.
        binding.gamePadView.visibility = View.GONE

        // set up the legendary LegendsOfRaavana instance for jmeSurfaceView
        if (binding.jmeSurfaceView.legacyApplication == null) {
            binding.jmeSurfaceView.legacyApplication = LegendsOfRaavana(requireContext(), gameplayViewModel)
        }
        // Reset on every view creation so in-game notifications are suppressed until this renderer
        // reports completion.
        isRendererLoaded = false
        // Starts the whole engine (some gl stuff needed in order to render)
        binding.jmeSurfaceView.startRenderer(100)

        // This loading text is hidden again by the renderer-completed callback in setSplashScreen.
        binding.gameNotification.visibility = View.VISIBLE
        binding.gameNotification.text = resources.getText(R.string.loading_game)

        // Set weapon menu recycler view options
        with(binding.weaponListRecyclerView) {
            // Five columns, with item spacing of 5 dp converted to pixels for the decoration.
            this.layoutManager = GridLayoutManager(this@GamePlayFragment.context, 5)
            this.addItemDecoration(
                SpacesItemDecoration(requireContext().toPx(dp = 5).toInt())
            )
            // The adapter is installed first. The observer at the end of this block feeds it each
            // inventory the view model publishes.
            with(WeaponListAdapter(context = requireContext())) {
                binding.weaponListRecyclerView.adapter = this
                this.setViewHolderClickListener(this@GamePlayFragment)
                // get current inventory map from game helper
                val levelsJsonConfig = GameHelper.levelsJsonConfig
                // When the config or its inventory is null, every safe call below is skipped,
                // currentWeaponList stays empty, and the default list is used.
                val currentInventory = levelsJsonConfig?.currentInventory

                // A LinkedHashMap keeps the iteration order of the saved inventory, which becomes
                // the order of items in the grid.
                val currentWeaponList : MutableMap<WeaponType, WeaponListItem> = LinkedHashMap()
                // Writes straight into the saved inventory map, so the simple bow always carries
                // 999999 arrows. It also makes the inventory non-empty whenever it exists.
                currentInventory?.put(WeaponType.SIMPLEBOW, 999999)

                // Check orderID to see if they have bought fire arrows or a weapon armour combo and update the corresponding inventory value
                levelsJsonConfig?.orderID?.let {
                    // Runs only when orderID exists. If neither the fire-arrow nor the
                    // armour-and-arrow product is among its values, an existing fire-arrow count
                    // of 4 or less is raised to 4: 1 becomes 4, 7 stays 7, and a missing key stays
                    // missing. Otherwise the count is set to 500000.
                    if(!it.values.contains(BuyWeaponFragment.InAppProductIdType.FireArrow.productIDString) &&
                        !it.values.contains(BuyWeaponFragment.InAppProductIdType.ArmourAndArrow.productIDString)){
                        currentInventory?.let { inventory ->
                            // This gives the user a 4 fire arrows free to try if no other orders are present
                            inventory[WeaponType.BowFireArrow]?.let {
                                if(it <= 4)
                                    inventory[WeaponType.BowFireArrow] = 4
                            }
                        }
                    }else{
                        // attribute some super high value for fire arrow
                        currentInventory?.let {
                            it[WeaponType.BowFireArrow] = 500000
                        }
                    }
                }
                currentInventory?.entries?.forEach {
                    // The mace entry always gets quantity 1, whatever count is stored for it.
                    if(it.key == WeaponType.SIMPLEMACE){
                        currentWeaponList[it.key] = WeaponListItem(
                            weaponType = it.key,
                            weaponImage = R.drawable.inventory_mace,
                            quantity = 1 // By default give one mace
                        )
                    }else{
                        // Same type-to-drawable mapping as fetchDrawableForWeapon. Any type not
                        // listed falls back to the mace image.
                        val weaponImage = when(it.key){
                            WeaponType.SIMPLEARROW, WeaponType.SIMPLEBOW,
                            WeaponType.FANCYBOW, WeaponType.FANCYARROW-> {
                                R.drawable.inventory_simple_arrow
                            }
                            WeaponType.BowFireArrow-> {
                                R.drawable.inventory_fire_arrow
                            }
                            WeaponType.FireArrow2 -> {
                                R.drawable.inventory_fire_arrow2
                            }
                            else -> {
                                R.drawable.inventory_mace
                            }
                        }

                        currentWeaponList[it.key] = WeaponListItem(
                            weaponType = it.key,
                            weaponImage = weaponImage,
                            quantity = it.value
                        )
                    }
                }

                // Used only when currentWeaponList is empty, which here means the saved inventory
                // was null or empty.
                val defaultWeaponList =  mapOf(
                    WeaponType.SIMPLEMACE to WeaponListItem(
                        weaponType = WeaponType.SIMPLEMACE,
                        weaponImage = R.drawable.inventory_mace,
                        quantity = 1 // By default give one mace
                    ),
                    WeaponType.SIMPLEBOW to WeaponListItem(
                        weaponType = WeaponType.SIMPLEBOW,
                        weaponImage = R.drawable.inventory_simple_arrow,
                        quantity = 999999 // Give user some number of arrows
                    ),
                    WeaponType.BowFireArrow to WeaponListItem(
                        weaponType = WeaponType.BowFireArrow,
                        weaponImage = R.drawable.inventory_fire_arrow,
                        quantity = 4 // By default give 4 bow fire arrows
                    )
                )

                // Check if there was anything in the currentWeaponList if there isn't use the default one
                if(currentWeaponList.isNotEmpty()){
                    // If the saved inventory has no SIMPLEMACE key, currentWeapon becomes null.
                    // Later reads guarded by currentWeapon?.let then do nothing.
                    gameplayViewModel.setWeaponInventory(currentWeaponList)
                    gameplayViewModel.currentWeapon = currentWeaponList[WeaponType.SIMPLEMACE]
                }else{
                    gameplayViewModel.setWeaponInventory(defaultWeaponList)
                    gameplayViewModel.currentWeapon = defaultWeaponList[WeaponType.SIMPLEMACE]
                }
                // We know from instantiation that the current inventory will not be empty
                gameplayViewModel.weaponHasChanged = true

                /**
                 * Check orderID to see if they have bought armour or a weapon armour combo and update the corresponding inventory value
                 * If brahmaArmour is 3, then it's the free one.
                 */
                levelsJsonConfig?.orderID?.let {
                    // Trial armour follows the same rule as the fire arrows. Without a
                    // BrahmaArmour or armour-and-arrow purchase, a count below 3 is raised to 3 (0
                    // becomes 3, 5 stays 5). With either purchase it is set to 999. onViewCreated
                    // then pushes this value into the view model.
                    if(!it.values.contains(BuyWeaponFragment.InAppProductIdType.BrahmaArmour.productIDString) &&
                        !it.values.contains(BuyWeaponFragment.InAppProductIdType.ArmourAndArrow.productIDString)){
                        levelsJsonConfig?.let {
                            // This gives the user a 3 armour to try if no other orders are present for armour
                            if(it.currentBrahmaArmourInventory < 3)
                                it.currentBrahmaArmourInventory = 3
                        }
                    }else{
                        // attribute some super high value for armour
                        levelsJsonConfig?.let {
                            it.currentBrahmaArmourInventory = 999
                        }
                    }
                }

                // Observe change in current inventory for updating of weapon
                gameplayViewModel.currentWeaponInventory.observe(viewLifecycleOwner) {

                    // The whole grid is resubmitted on every inventory emission, in the map's
                    // value order.
                    this.submitList(it.values.toList())

                }
            }
        }

        // Every custom HUD view shares the same view model instance, so state changed by one view
        // is seen by the others and by the game.
        binding.gamePadView.registerViewModel(gameplayViewModel)
        binding.gameMapView.registerViewModel(gameplayViewModel)
        binding.simpleShootButton.registerViewModel(gameplayViewModel)
        binding.vfxThrowShootButton.registerViewModel(gameplayViewModel)
        binding.shockwaveSpecialShootButton.registerViewModel(gameplayViewModel)
        binding.playerJumpButton.registerViewModel(gameplayViewModel)
        binding.playerArmourButton.registerViewModel(gameplayViewModel)
        binding.playerHealthBars.registerViewModel(gameplayViewModel)
        return binding.root
    }

    /**
     * Wires listeners and observers. It relies on the adapter and the inventory that onCreateView
     * already set on the view model.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hidden until the renderer-completed callback reveals the shoot buttons and camera pan.
        binding.shootButtonsContainer.visibility = View.GONE
        binding.cameraPan.visibility = View.GONE
        // These views receive the view lifecycle events directly, so their own start and stop
        // logic follows the view, not the fragment.
        viewLifecycleOwner.lifecycle.addObserver(binding.gameMapView)
        viewLifecycleOwner.lifecycle.addObserver(binding.gamePadView)
        viewLifecycleOwner.lifecycle.addObserver(binding.simpleShootButton)
        viewLifecycleOwner.lifecycle.addObserver(binding.vfxThrowShootButton)
        viewLifecycleOwner.lifecycle.addObserver(binding.shockwaveSpecialShootButton)

        binding.simpleShootButton.registerLifeCycleScope(scope = viewLifecycleOwner.lifecycleScope)
        binding.vfxThrowShootButton.registerLifeCycleScope(scope = viewLifecycleOwner.lifecycleScope)
        binding.shockwaveSpecialShootButton.registerLifeCycleScope(scope = viewLifecycleOwner.lifecycleScope)
        // Coroutines of the armour button can outlive the view, up to fragment destruction.
        binding.playerArmourButton.registerLifeCycleScope(scope = lifecycleScope) // Uses the fragment lifecycleScope, not the view's


        binding.weaponListRecyclerView.visibility = View.GONE
        // Starting at scaleX 0 with the pivot 100 px from the left edge, the list grows sideways
        // from that point when it opens.
        binding.weaponListRecyclerView.pivotX = 100F // Change initial pivot point of the recyclerview
        binding.weaponListRecyclerView.scaleX = 0F
        binding.weaponListRecyclerView.scaleY = 1F


        // Show the mount and armour buttons
        binding.playerMountButton.visibility = View.VISIBLE
        binding.playerArmourButton.visibility = View.VISIBLE

        // Observe the armour quantity
        gameplayViewModel.currentArmourQuantity.observe(viewLifecycleOwner) {
            binding.playerArmourButton.armourQuantity = it
            GameHelper.levelsJsonConfig?.let { levelsJsonConfig ->
                levelsJsonConfig.currentBrahmaArmourInventory = it
            }

            // Out of armour: take it off and reset its saved health
            if(it <= 0){
                binding.playerArmourButton.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.gray_400))
                gameplayViewModel.isArmourDonned = false
                gameplayViewModel.currentDonnedArmourHealth.let {
                    // Writes only when the value is not already 0, so observers of the armour
                    // health do not get a repeated 0.
                    if(it.value != 0F)
                        it.value = 0F
                }
            }
        }
        // forcibly set the armour to what it already is on restoration of state for the player from the savefile
        GameHelper.levelsJsonConfig?.let {
            // Registered after the observer above, so this saved count goes through the same
            // update path, including the greying at 0.
            gameplayViewModel.setArmourQuantity(it.currentBrahmaArmourInventory)
        }

        // Observe the currentDonnedArmourHealth
        gameplayViewModel.currentDonnedArmourHealth.observe(viewLifecycleOwner) {
            // The armour button converts the health value into its fill level through
            // healthToLevel.
            binding.playerArmourButton.levelHeightBasedOnHealth = binding.playerArmourButton.healthToLevel(it)
        }

        // Ignored when the player is dead, or when the level transition flag is anything but
        // false, null included.
        binding.playerArmourButton.setOnClickListener { view ->
            if (gameplayViewModel.isPlayerDeadLiveData.value == true ||
                gameplayViewModel.levelCompletedTransitionInProgress.value != false
            )
                return@setOnClickListener
            // Block mounting while the armour toggle animates
            binding.playerMountButton.isEnabled = false

            // Toggle the armour if there is some left
            if ((gameplayViewModel.currentArmourQuantity.value ?: 0) > 0)
                // A null quantity counts as 0, so armour can only be turned on while at least one
                // is left.
                gameplayViewModel.isArmourDonned = !gameplayViewModel.isArmourDonned
            else
                gameplayViewModel.isArmourDonned = false // just in case it's -1 for some reason


            // Shrinks the button from 1.0 to 0.8 over 100 ms. The end listener restores full scale
            // and goes through _binding because the view may already be destroyed.
            scaleAnimatorHelper(
                view = view,
                durationTime = 100,
                1.0F,
                0.8F,
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        view.scaleX = 1.0F
                        view.scaleY = 1.0F
                        _binding?.playerMountButton?.isEnabled = true
                    }
                },
                true
            )
        }


        /**
         * This works as if, when you call mount, you automatically toggle enter or exit mount
         * based on if the current state of the player is already mounted
         */
        binding.playerMountButton.setOnClickListener { view ->
            // Block further mount requests until the animation finishes
            binding.playerMountButton.isEnabled = false
            // Each press flips the request, so the game decides whether to mount or dismount from
            // the player's current state.
            gameplayViewModel.requestToMount = !gameplayViewModel.requestToMount

            // The tint is set to grey on every press.
            view.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.gray_400))

            // Same press animation as the armour button but lasting 300 ms. Its end listener
            // re-enables the mount button.
            scaleAnimatorHelper(
                view = view,
                durationTime = 300,
                1.0F,
                0.8F,
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        view.scaleX = 1.0F
                        view.scaleY = 1.0F
                        _binding?.playerMountButton?.isEnabled = true
                    }
                },
                true
            )
        }

        // The mount button is shown only while the view model reports mounting as available.
        gameplayViewModel.mountButtonAvailableLiveData.observe(viewLifecycleOwner) {
            if (it) {
                binding.playerMountButton.visibility = View.VISIBLE
            } else {
                binding.playerMountButton.visibility = View.GONE
            }
        }

        // Shows the starting weapon. Skipped when onCreateView left currentWeapon null.
        gameplayViewModel.currentWeapon?.let {
            binding.selectedWeaponItemImage.setImageResource(it.weaponImage)
            binding.selectedWeaponItemQuantity.text = it.quantity.toString()
        }


        // see if the current seleted weapon has 0 quantity and set the button alpha corresponding
        setWeaponButtonAlpha(
            weaponItemImageView = binding.selectedWeaponItemImage,
            weaponItemQuantityView = binding.selectedWeaponItemQuantity
        )

        // Set the current seleted item on the recycler view whenever it is in view
        with(binding.weaponListRecyclerView.adapter as WeaponListAdapter) {
            // set selected weapon
            this.selectedItem = gameplayViewModel.currentWeapon
        }

        /**
         * The pick a weapon button
         */
        binding.selectedWeaponItem.setOnClickListener { view ->
            if (gameplayViewModel.isPlayerDeadLiveData.value != false ||
                gameplayViewModel.levelCompletedTransitionInProgress.value != false)
                return@setOnClickListener
            // Every click reuses the same listener. It toggles isRecyclerViewOpen only when an
            // animation ends: from closed, a click shows the list, scales it from 0 to 1, and then
            // marks it open.
            if (recyclerViewAnimationListener == null)
                recyclerViewAnimationListener = object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        // A second click before the animation ends still sees the old state, so it
                        // replays the same direction.
                        isRecyclerViewOpen = !isRecyclerViewOpen
                        if (!isRecyclerViewOpen)
                            // Hidden only after the close animation finishes, so the shrink stays
                            // visible.
                            _binding?.weaponListRecyclerView?.visibility = View.GONE
                    }
                }
            configureButtonAnimation(view)
            // Closing scales from 1 to 0. The listener hides the list at the end.
            if (isRecyclerViewOpen) {
                binding.weaponListRecyclerView.also {
                    scaleAnimatorHelper(
                        view = it,
                        durationTime = 100,
                        1.0F,
                        0.0F,
                        recyclerViewAnimationListener,
                        false
                    )
                }

            } else {
                // Made visible before it grows so the opening animation is drawn.
                binding.weaponListRecyclerView.visibility = View.VISIBLE
                binding.weaponListRecyclerView.also {
                    scaleAnimatorHelper(
                        view = it,
                        durationTime = 100,
                        0.0F,
                        1.0F,
                        recyclerViewAnimationListener,
                        false
                    )
                }
            }
        }

        /**
         * The camera pan button
         */
        binding.cameraPan.setOnClickListener { view ->
            if (gameplayViewModel.isPlayerDeadLiveData.value == true) {
                return@setOnClickListener
            }
            configureButtonAnimation(view)
            // All we have to do is update the gameplayViewModel and the held down boolean will allow the logic to pan the camera
            if (!gameplayViewModel.cameraPanInProgress && gameplayViewModel.levelCompletedTransitionInProgress.value == false) {

                // Turning on gives a gold tint at 0.85 alpha. Turning off gives a transparent tint
                // at 0.45 alpha.
                if (gameplayViewModel.cameraPanClickedToggle == false) {
                    // if it was off, now on
                    view.backgroundTintList = resources.getColorStateList(R.color.gold, null)
                    view.setAlpha(0.85F)
                } else {
                    // if it was on (this means cameraPanClickedToggle was true, now off)
                    view.setAlpha(0.45F)
                    view.backgroundTintList = resources.getColorStateList(R.color.transparent, null)
                }

                gameplayViewModel.cameraPanClickedToggle =
                    !gameplayViewModel.cameraPanClickedToggle

                gameplayViewModel.cameraPanInProgress = true
            }
        }

        // When the player dies, the same banner used for mission complete shows the failure text
        // instead.
        gameplayViewModel.isPlayerDeadLiveData.observe(viewLifecycleOwner) {
            if (it) {
                binding.missionSuccessNotification.visibility = View.VISIBLE
                binding.missionSuccessNotification.text =
                    resources.getText(R.string.mission_failed)
            } else {
                binding.missionSuccessNotification.visibility = View.GONE
                binding.missionSuccessNotification.text =
                    resources.getText(R.string.mission_complete)
            }
        }

        // The health bars redraw themselves from the view model, so a redraw request is enough
        // here.
        gameplayViewModel.currentHealthScore.observe(viewLifecycleOwner) {
            binding.playerHealthBars.invalidate()
        }


        // The sub-level is read from the view model again, since it is a plain property and not
        // part of this LiveData.
        gameplayViewModel.currentLevel.observe(viewLifecycleOwner) {
            binding.gameMapView.setMapLevel(it)
            binding.gameMapView.subLevel = gameplayViewModel.currentSubLevel
        }

        // Hidden here even before any observer fires, so the banner starts off screen.
        binding.missionSuccessNotification.visibility = View.GONE

        // A start of the transition shows the completion banner and begins the delayed loading
        // message. An end resets the viewport fade and the text animation.
        gameplayViewModel.levelCompletedTransitionInProgress.observe(viewLifecycleOwner) {
            if (it) {
                binding.missionSuccessNotification.visibility = View.VISIBLE
                binding.missionSuccessNotification.text =
                    resources.getText(R.string.mission_complete)
                // Launched in the fragment's scope, so the delayed step is not cancelled with the
                // view.
                lifecycleScope.launch {
                    showLoadingNewLevelAfterDelay()
                }


                // The banner pops from half scale to full scale over 300 ms. Its listener is
                // empty.
                scaleAnimatorHelper(
                    binding.missionSuccessNotification,
                    300,
                    0.5F,
                    1.0F,
                    object : AnimatorListenerAdapter() {},
                    true
                )

            } else {
                binding.missionSuccessNotification.text = resources.getText(R.string.loading_new_level)
                binding.missionSuccessNotification.visibility = View.GONE
                // Reset view port to fade
                gameplayViewModel.startViewPortDarkening = false
                // Reset the letter index
                gameplayViewModel.textUpdateTimer = (3000L + GameplayViewModel.textUpdateInterval) / 1000.0F
                gameplayViewModel.letterIndex = 0 // Any initial offset
            }
            // If there is a collectible item, add it to the inventory
            gameplayViewModel.collectibleWeaponType?.let { weaponType ->
                // check if it is already in inventory
                if (gameplayViewModel.checkIfWeaponInInventory(weaponType.first)) {
                    // For a weapon already held, the quantity is replaced, not added to. It takes
                    // the saved config count for that type, or the collectible's own quantity when
                    // the config has none: with 12 saved, the quantity becomes 12.
                    gameplayViewModel.currentWeaponInventory.value!![weaponType.first]?.let { weaponListItem ->
                        gameplayViewModel.updateAnyWeaponQuantity(GameHelper.levelsJsonConfig?.currentInventory?.get(weaponType.first) ?: weaponType.second, weaponListItem.weaponType)
                    }
                } else {
                    // if not in inventory, add it to the inventory
                    gameplayViewModel.addItemToInventory(
                        weapon = WeaponListItem(
                            weaponType = weaponType.first,
                            weaponImage = fetchDrawableForWeapon(weaponType.first),
                            quantity = weaponType.second
                        )
                    )
                }
                // clear the collectible
                gameplayViewModel.collectibleWeaponType = null
            }
        }


        // Messages are ignored until the renderer has loaded, and blank ones are ignored too.
        gameplayViewModel.textNotification.observe(viewLifecycleOwner) {
            if (isRendererLoaded && it != "") {
                binding.gameNotification.visibility = View.VISIBLE
                binding.gameNotification.text = it
                // Each message pops from half scale to full over 150 ms.
                scaleAnimatorHelper(
                    binding.gameNotification,
                    150,
                    0.5F,
                    1.0F,
                    object : AnimatorListenerAdapter() {},
                    true
                )

                // Cancelling the pending hide restarts the three-second timer. Messages at 0 s and
                // 2 s keep the banner up until 5 s.
                notificationHideJob?.cancel()
                notificationHideJob = lifecycleScope.launch {
                    delay(3000)
                    // The fragment's lifecycleScope can outlive the view, so the binding may
                    // already be null here.
                    _binding?.gameNotification?.visibility = View.GONE
                }

            }
        }

        gameplayViewModel.mapImageUpdateTrigger.observe(viewLifecycleOwner) {
            if (it) {
                // Runs only on true emissions, passing the stored map height to the map view.
                binding.gameMapView.updateMapAssetForYakshaLevel(gameplayViewModel.heightForYakshaMap)
            }
        }

        // On each player move, the map view's position vector is updated in place, the rotation is
        // converted into map space, and the marker map is refreshed before a redraw.
        gameplayViewModel.playerLocationLiveDataXY.observe(viewLifecycleOwner) {
            binding.gameMapView.playerXYLocation.also { vector ->
                vector.x = it.x
                vector.y = it.y
            }
            binding.gameMapView.playerRotationZ = (
                gameplayViewModel.getPlayerRotationMapSpace(
                    gameplayViewModel.playerViewDirectionXY
                )
            )

            // Copy the current NPC, boss and mission locations into the map view
            gameplayViewModel.mapOfNPCBossAndMissionLocation.forEach{
                // Entries are added or overwritten. Keys missing from the view model's map are
                // never removed from the map view.
                binding.gameMapView.mapOfNPCObjectsLocation[it.key] = it.value
            }

            binding.gameMapView.invalidate() // invalidate to redraw the view
        }


        // A plain field observer, not tied to any lifecycle. The view work is launched on
        // lifecycleScope so it runs on the main dispatcher, and the cast throws if the value is
        // not an Int.
        gameplayViewModel.selectedWeaponQuantityField.addObserver { selectedQuantity, _, _ ->
            val quantity = selectedQuantity as Int
            lifecycleScope.launch {
                _binding?.let {
                    it.selectedWeaponItemQuantity.text = String.format(Locale.US, "%d", quantity)
                    setWeaponButtonAlpha(it.selectedWeaponItemImage, it.selectedWeaponItemQuantity)
                }
            }
        }

        // Weapon change requested from outside the grid. It applies only while the fragment is
        // resumed, health is above 0 and the transition is exactly false. Unlike onClick, it does
        // not require shootType to be NONE.
        gameplayViewModel.manuallyChangeWeaponType.observe(viewLifecycleOwner){ type ->
            if(lifecycle.currentState == Lifecycle.State.RESUMED && gameplayViewModel.currentHealthScore.value != null &&
                gameplayViewModel.currentHealthScore.value!! > 0 && gameplayViewModel.levelCompletedTransitionInProgress.value == false)
            {
                // A missing type or an empty weapon leaves the selection as it is and sets
                // weaponHasChanged to false.
                gameplayViewModel.currentWeaponInventory.value?.get(type)?.let { item ->
                    if(item.quantity > 0){
                        // If the item to be changed is more than 0, then change it
                        gameplayViewModel.currentWeapon = item
                        gameplayViewModel.weaponHasChanged = true
                        binding.selectedWeaponItemImage.setImageResource(item.weaponImage)
                        binding.selectedWeaponItemQuantity.text = String.format(Locale.US, "%d", item.quantity)

                        setWeaponButtonAlpha(
                            weaponItemImageView = binding.selectedWeaponItemImage,
                            weaponItemQuantityView = binding.selectedWeaponItemQuantity
                        )


                        // Bow-type weapons hide the shockwave special button, and every other
                        // weapon shows it.
                        if(WeaponType.listOfBowTypeWeapons.contains(item.weaponType)){
                            binding.shockwaveSpecialShootButton.visibility = View.GONE
                        }else{
                            binding.shockwaveSpecialShootButton.visibility = View.VISIBLE
                        }
                    }
                    else{
                        gameplayViewModel.weaponHasChanged = false
                    }
                }?: run {
                    gameplayViewModel.weaponHasChanged = false
                }

                /**
                 * Set the selected weapon background to gold if the one they selected is still more than 0,if it's 0, then it stays gray
                 */
                with(binding.weaponListRecyclerView){
                    // Positions 0 up to the child count are checked. Positions with no laid-out
                    // holder return null and are skipped.
                    this.children.count().let{ count ->
                        // Loops through all the view holders to disable the last selected weapon
                        for(i in 0 until count){
                            (this.findViewHolderForAdapterPosition(i) as WeaponListAdapter.WeaponListViewHolder?)?.let{ viewHolder ->

                                viewHolder.currentWeaponItem?.let { item ->
                                    viewHolder.setWeaponItemBackgroundColor(
                                        color = resources.getColor(R.color.gray_400, requireContext().theme)
                                    )
                                    // Empty weapons are dimmed to 0.1 and 0.3 alpha. Others use
                                    // 0.6 and 0.8, and the one matching the requested type also
                                    // turns gold.
                                    if(item.quantity == 0)
                                    {
                                        viewHolder.weaponImage.alpha = 0.1F
                                        viewHolder.weaponQuantity.alpha = 0.3F
                                    }
                                    else {
                                        viewHolder.weaponImage.alpha = 0.6F
                                        viewHolder.weaponQuantity.alpha = 0.8F

                                        if (item.weaponType == type) {
                                            viewHolder.setWeaponItemBackgroundColor(
                                                color = resources.getColor(
                                                    R.color.gold,
                                                    requireContext().theme
                                                )
                                            )
                                        }
                                    }
                                }
                            }

                        }
                    }
                }

            }
        }

        // After an inventory addition, the coroutine runs its helper and then resets the adapter's
        // highlighted item to the current weapon.
        gameplayViewModel.addInventoryField.addObserver { _, _, _ ->
            lifecycleScope.launch {
                GamePlayFragmentOnViewCreated21Coroutine1(this@GamePlayFragment)()
                _binding?.let {
                    (it.weaponListRecyclerView.adapter as? WeaponListAdapter)?.selectedItem = gameplayViewModel.currentWeapon
                }
            }
        }

        // Only a removal of the currently selected weapon type changes the selected-weapon button.
        // The cast throws for any other value type.
        gameplayViewModel.removeInventoryField.addObserver { _, weaponType, _ ->
            lifecycleScope.launch {
                if (gameplayViewModel.currentWeapon?.weaponType == weaponType as WeaponType) {
                    _binding?.let {
                        setWeaponButtonAlpha(it.selectedWeaponItemImage, it.selectedWeaponItemQuantity)
                    }
                }
            }
        }

        // Refreshes the matching grid item through updateWeaponWhenResumed. If the changed type is
        // the current weapon, the button's count and alpha are updated as well.
        gameplayViewModel.anyWeaponQuantityField.addObserver { _, weaponType, _ ->
            lifecycleScope.launch {
                updateWeaponWhenResumed(this@GamePlayFragment, weaponType as WeaponType)
                gameplayViewModel.currentWeapon?.takeIf { it.weaponType == weaponType }?.let { weapon ->
                    _binding?.let {
                        it.selectedWeaponItemQuantity.text = String.format(Locale.US, "%d", weapon.quantity)
                        setWeaponButtonAlpha(it.selectedWeaponItemImage, it.selectedWeaponItemQuantity)
                    }
                }
            }
        }
    }

    /**
     * Game input is disabled before the fragment pauses.
     */
    override fun onPause() {
        (_binding?.jmeSurfaceView?.legacyApplication as LegendsOfRaavana?)?.disableControlOnLoseFocus()
        super.onPause()
    }

    /**
     * Input is disabled and then re-enabled, in that order, after the configuration is applied.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        (_binding?.jmeSurfaceView?.legacyApplication as LegendsOfRaavana?)?.disableControlOnLoseFocus()
        (_binding?.jmeSurfaceView?.legacyApplication as LegendsOfRaavana?)?.reEnableControlOnGainFocus()
    }

    /**
     * Input is re-enabled here and again inside regainFocusOnResume, both before super.onResume.
     */
    override fun onResume() {
        (_binding?.jmeSurfaceView?.legacyApplication as LegendsOfRaavana?)?.reEnableControlOnGainFocus()
        regainFocusOnResume()
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // From here on, only safe-call access through _binding is valid.
        _binding = null // set the nullable to null just to be safe.
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        const val interstitialAdUnitID = "ca-app-pub-3940256099942544/1033173712"
    }

    /**
     * Maps a weapon type to its inventory drawable. Any type not listed falls back to the mace
     * image. Collectibles added during level transitions use this mapping.
     */
    fun fetchDrawableForWeapon(weaponType: WeaponType): Int {
        return when (weaponType) {
            WeaponType.SIMPLEARROW, WeaponType.SIMPLEBOW,
            WeaponType.FANCYBOW, WeaponType.FANCYARROW-> {
                R.drawable.inventory_simple_arrow
            }
            WeaponType.BowFireArrow-> {
                R.drawable.inventory_fire_arrow
            }
            WeaponType.FireArrow2 -> {
                R.drawable.inventory_fire_arrow2
            }
            WeaponType.SIMPLEMACE, WeaponType.SPIKEDMACE, WeaponType.KUBERAMACE -> {
                R.drawable.inventory_mace
            }
            else -> R.drawable.inventory_mace
        }
    }

    /**
     * Always passes true for shouldScaleY, so even the weapon-list calls that pass false also
     * scale vertically.
     */
    override fun scaleAnimatorHelper(
        view: View,
        durationTime: Long,
        startScale: Float,
        endScale: Float,
        listener: AnimatorListenerAdapter?,
        shouldScaleY: Boolean
    ) {
        super.scaleAnimatorHelper(view,  durationTime, startScale, endScale, listener, true)
    }

    /**
     * Weapon-grid tap. It does nothing without an item, with health null or at most 0, or while
     * the transition flag is not exactly false.
     */
    override fun onClick(viewHolder: WeaponListAdapter.WeaponListViewHolder, position: Int) {
        val currentItem = viewHolder.currentWeaponItem

        if (currentItem == null || gameplayViewModel.currentHealthScore.value == null ||
            gameplayViewModel.currentHealthScore.value!! <= 0 || gameplayViewModel.levelCompletedTransitionInProgress.value != false){
            return // do nothing
        }

        // Only switch if the weapon has some quantity left and nothing is being shot
        if(currentItem.quantity > 0 && gameplayViewModel.shootType == ShootType.NONE){
            gameplayViewModel.currentWeapon = viewHolder.currentWeaponItem
            gameplayViewModel.weaponHasChanged = true
            binding.selectedWeaponItemImage.setImageResource(currentItem.weaponImage)
            binding.selectedWeaponItemQuantity.text = String.format(Locale.US, "%d", currentItem.quantity)

            setWeaponButtonAlpha(
                weaponItemImageView = binding.selectedWeaponItemImage,
                weaponItemQuantityView = binding.selectedWeaponItemQuantity
            )
            if(WeaponType.listOfBowTypeWeapons.contains(currentItem.weaponType)){
                binding.shockwaveSpecialShootButton.visibility = View.GONE
            }else{
                binding.shockwaveSpecialShootButton.visibility = View.VISIBLE
            }
        }else{
            gameplayViewModel.weaponHasChanged = false
        }
        // Disable the old weapon item brackground color and selec the new one
        with(binding.weaponListRecyclerView) {
            this.children.count().let {
                // Loops through all the view holders to disable the last selected weapon
                for (i in 0 until it) {
                    (this.findViewHolderForAdapterPosition(i) as WeaponListAdapter.WeaponListViewHolder?)?.let { holder ->

                        holder.currentWeaponItem?.let { item ->
                            holder.setWeaponItemBackgroundColor(
                                color = resources.getColor(
                                    R.color.gray_400,
                                    requireContext().theme
                                )
                            )
                            if(item.quantity == 0)
                            {
                                holder.weaponImage.alpha = 0.1F
                                holder.weaponQuantity.alpha = 0.3F
                            }
                            else {
                                holder.weaponImage.alpha = 0.6F
                                holder.weaponQuantity.alpha = 0.8F
                                // only if the current one has a quantity more than 0
                                if (i == viewHolder.adapterPosition) {
                                    viewHolder.setWeaponItemBackgroundColor(
                                        color = resources.getColor(
                                            R.color.gold,
                                            requireContext().theme
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the renderer-completed callback. It marks the game and this fragment as loaded
     * before checking the binding, so the flags are set even if the view is gone, and it then
     * swaps the splash for the HUD.
     */
    private fun setSplashScreen(jmeSurfaceView: JmeSurfaceView) {
        jmeSurfaceView.setOnRendererCompleted { legacyApplication, _ ->
            // Set renderer complete boolean to true
            (legacyApplication as LegendsOfRaavana).isRendererLoaded = true
            isRendererLoaded = true
            val binding = _binding ?: return@setOnRendererCompleted

            binding.gameMapView.visibility = View.VISIBLE
            binding.selectedWeaponItem.visibility = View.VISIBLE
            binding.GameSurfaceViewProgress.visibility = View.GONE
            binding.splashScreenImage.visibility = View.GONE
            binding.gamePadView.visibility = View.VISIBLE
            binding.shootButtonsContainer.visibility = View.VISIBLE
            binding.playerJumpButton.visibility = View.VISIBLE
            binding.cameraPan.visibility = View.VISIBLE
            binding.gameNotification.visibility = View.GONE
        }
    }

    /**
     * Releases the adapter's context, the view model's field observers and the renderer, in that
     * order. If the binding or adapter is null, the non-null cast throws, the catch swallows it,
     * and the later steps are skipped.
     */
    fun destroyLegacyApplication() {
        /**
         * Releases the adapter context, the view model field observers and the renderer
         * */
        try {
            with(_binding?.weaponListRecyclerView?.adapter as WeaponListAdapter) {
                this.clearAnyContext()
            }
            gameplayViewModel.clearFieldObservers()
            _binding?.jmeSurfaceView?.destroy() // destroys the renderer inside so it could be disposed of

            // Only requests a garbage collection after the renderer is destroyed, and the runtime
            // may ignore the request.
            System.gc()
        } catch (_: Exception) {

        }
    }

    /**
     * Asks the game to quit. Exceptions thrown from any point in the shutdown are caught and
     * discarded.
     */
    fun stopLegacyApplication() {
        try {
            (_binding?.jmeSurfaceView?.legacyApplication as LegendsOfRaavana?)?.quitGame()
        } catch (_: Exception) {
            // Catch any exception here from the di;ferent lifecycle components
        }
    }


    /**
     * Gives the surface view focus again and then re-enables the input that was turned off when
     * focus was lost.
     */
    fun regainFocusOnResume() {
        _binding?.jmeSurfaceView?.gainFocus() // Make the jmesurface view gain focus again
        (_binding?.jmeSurfaceView?.legacyApplication as LegendsOfRaavana?)?.reEnableControlOnGainFocus()
        // re-enable the inputs that were disabled when the fragment lost focus
    }



    /**
     * Dims the selected-weapon views to 0.1 and 0.3 alpha when the current weapon's quantity is 0,
     * or sets them to 0.6 and 0.8 otherwise. Nothing changes when currentWeapon is null.
     */
    fun setWeaponButtonAlpha(weaponItemImageView: ImageView, weaponItemQuantityView: TextView){
        /**
         * A function that toggles the button alpha when the corresponding quantity is zero
         */
        gameplayViewModel.currentWeapon?.let {
            if(it.quantity == 0)
            {
                weaponItemImageView.alpha = 0.1F
                weaponItemQuantityView.alpha = 0.3F
            }
            else{
                weaponItemImageView.alpha = 0.6F
                weaponItemQuantityView.alpha = 0.8F
            }
        }
    }

    /**
     * get the item view adapterposition for a specific weapon type
     */
    fun getWeaponViewHolderAdapterPosition(weaponType: WeaponType): Int? {
        // Only attached children are searched, so a weapon scrolled off screen returns null. The
        // cast throws if a child uses another holder type.
        with(binding.weaponListRecyclerView) {
            this.children.forEach {
                if((this.getChildViewHolder(it) as WeaponListAdapter.WeaponListViewHolder).currentWeaponItem != null &&
                    (this.getChildViewHolder(it) as WeaponListAdapter.WeaponListViewHolder).currentWeaponItem?.weaponType == weaponType) {
                    return binding.weaponListRecyclerView.getChildAdapterPosition(it)
                }
            }
        }
        // Null is returned when no attached item holds that weapon type.
        return null
    }
}
