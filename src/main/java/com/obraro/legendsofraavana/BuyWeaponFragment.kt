/*
 * Shows a store screen for three fixed in-app products, asks Google Play Billing for their details
 * through the hosting activity's billing client, and lets the user tap a product to start a
 * purchase. Creating the view builds the product query map and then starts a fetch coroutine,
 * which runs the query on the IO dispatcher and passes the result to updateUI. updateUI fills
 * productDetailsResultMap, which taps need before they can purchase, and the shared testProductMap
 * that feeds the list adapter. Results, errors and progress-bar changes reach the screen only
 * while the fragment is resumed, so late results after the view is gone are dropped. The screen
 * unlocks orientation while shown and forces landscape again when its view is destroyed.
 */
package com.obraro.legendsofraavana

import android.animation.Animator
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails
import com.obraro.legendsofraavana.Adapters.SpacesItemDecoration
import com.obraro.legendsofraavana.Interfaces.FragmentAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.Adapters.InAppPurchaseListAdapter
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.InAppBillingClient.GameBillingClient
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces.ActivityFragmentErrorDialog
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.data.InAppPurchaseItem
import com.obraro.legendsofraavana.databinding.FragmentBuyWeaponBinding
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the list's click listener and uses ActivityFragmentErrorDialog to show timed messages in
 * the notification card.
 */
class BuyWeaponFragment : FragmentAbstract(), InAppPurchaseListAdapter.InAppPurchaseItemViewClickListener, ActivityFragmentErrorDialog {
    private var inAppItemAdapter: InAppPurchaseListAdapter? = null
    private var _binding: FragmentBuyWeaponBinding? = null


    /**
     * Built in onCreateView and keyed by product id; a fetch does nothing while this is still
     * null.
     */
    private var queryProductDetailsMap: Map<String, QueryProductDetailsParams.Product>? = null

    /**
     * Throws if read before onCreateView has inflated the layout.
     */
    private val binding get() = _binding!!

    /**
     * Holds epoch milliseconds from when the last fetch started; 0 means no fetch has run yet.
     */
    private var lastProductFetchTime: Long = 0L
    /**
     * Stops a second fetch from overlapping a running one; cleared when the coroutine finishes or
     * when the view is destroyed.
     */
    private var isProductFetchInProgress = false
    override var currentAnimator: Animator? = null


    /**
     * Play product details from the latest resumed fetch, keyed by productId; onClick looks
     * purchases up here, so a tap before the first fetch completes reports the product as invalid.
     */
    private val productDetailsResultMap = mutableMapOf<String, ProductDetails>()


    companion object {
        const val inAppProductId1 = "com.obraro.legendsofraavana.brahmaarmour"
        const val inAppProductId2 = "com.obraro.legendsofraavana.firearrow"
        const val inAppProductId3 = "com.obraro.legendsofraavana.brahmaarmourandfirearrow"
        const val productFetchRefreshTimeSeconds = 30L
        const val notificationBoxDelay = 4500L

        // Lives in the companion object, so it outlives fragment instances and the list can show
        // the last known items at once. Entries are only added or overwritten, never removed here.
        val testProductMap = mutableMapOf<String, InAppPurchaseItem>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Orientation is unlocked only for this screen; onDestroyView puts it back to landscape.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        _binding = FragmentBuyWeaponBinding.inflate(inflater, container, false)

        binding.purchaseListRecyclerView.layoutManager = LinearLayoutManager(context)
        // Five units are turned into whole pixels for the gap between list rows.
        val space = requireContext().toPx(5).toInt()
        binding.purchaseListRecyclerView.addItemDecoration(SpacesItemDecoration(space))
        inAppItemAdapter = InAppPurchaseListAdapter(requireContext())
        binding.purchaseListRecyclerView.adapter = inAppItemAdapter
        inAppItemAdapter!!.setViewHolderClickListener(this)

        // Shows cached items from an earlier visit right away, before the new fetch returns.
        inAppItemAdapter!!.submitList(testProductMap.values.toList())


        // Recycled rows keep whatever tint they last had, so each row is re-tinted on attach and
        // detach from the adapter's selectedItem.
        binding.purchaseListRecyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                resetColourOfPurchaseItemCard(view)
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                resetColourOfPurchaseItemCard(view)
            }
        })


        queryProductDetailsMap = mapOf(inAppProductId1 to buildProductDetails(inAppProductId1, BillingClient.ProductType.INAPP),
            inAppProductId2 to buildProductDetails(inAppProductId2, BillingClient.ProductType.INAPP),
            inAppProductId3 to buildProductDetails(inAppProductId3, BillingClient.ProductType.INAPP))

        // The fetch runs in a coroutine; the progress bar shown next is hidden by getProductList
        // once a result arrives while resumed.
        getProductDetailsAndUpdateUI()
        binding.StoreInitializeProgressBar.visibility = View.VISIBLE

        return binding.root
    }


    override fun onResume() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        super.onResume()
        // Resubmits the cache in case a fetch updated it while the fragment was paused.
        inAppItemAdapter?.submitList(testProductMap.values.toList())
        (requireActivity() as MainActivity).hideStatusDialog()
        // Shows the purchase notice on every resume, for notificationBoxDelay (4500 ms).
        initiateErrorMessageDialog("Any purchase made will be shown in message box in home page at the top",
            resources.getText(R.string.buy_weapon_fragment_label).toString(),
            notificationBoxDelay, lifecycleScope, binding.weaponStoreNotificationCard, binding.weaponStoreNotificationTextBox)

    }


    override fun onDestroyView() {
        // Lets the adapter drop its context before the view goes away.
        inAppItemAdapter?.clearAnyContext()
        super.onDestroyView()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Reset here because a cancelled fetch coroutine never reaches the line that clears the
        // flag, which would block fetches for the next view.
        isProductFetchInProgress = false
    }

    /**
     * Tints only the visible rows; rows scrolled off screen get their tint from the attach
     * listener.
     */
    override fun onClick(viewHolder: InAppPurchaseListAdapter.InAppPurchaseListViewHolder, position: Int) {

        //all coming Item will have sku_id set
        for (view in binding.purchaseListRecyclerView.children) {
            // Assumes every child of the list is an InAppPurchaseListViewHolder, or the cast
            // throws.
            val tempHolder = binding.purchaseListRecyclerView.getChildViewHolder(view) as InAppPurchaseListAdapter.InAppPurchaseListViewHolder
            if (viewHolder.sku_id != tempHolder.sku_id) {
                tempHolder.skuImage.backgroundTintList = ColorStateList.valueOf(requireContext().resources.getColor(R.color.translucent, null))
            } else {
                tempHolder.skuImage.backgroundTintList = ColorStateList.valueOf(requireContext().resources.getColor(R.color.gold_bright, null))
            }
        }
        // Null when no fetch has finished, the fetch failed, or Play did not return this id; then
        // only the message is shown and no billing flow starts.
        val selectedProduct = productDetailsResultMap[viewHolder.sku_id]
        if (selectedProduct == null) {
            initiateErrorMessageDialog("Selected Product with id :" + viewHolder.sku_id + " is invalid please try again later")
        }
        if (selectedProduct != null) {
            val requireMainActivity = requireActivity() as MainActivity
            launchBillingFlow(requireMainActivity, selectedProduct, null)
        }
    }

    /**
     * Takes the selection from the adapter, not from a clicked holder, so it also works for rows
     * attached by scrolling.
     */
    private fun resetColourOfPurchaseItemCard(view: View) {
        var selectedId: String? = null
        if (inAppItemAdapter != null) {
            val selectedItem = inAppItemAdapter?.selectedItem
            if (selectedItem != null) {
                selectedId = selectedItem.sku
            }
        }
        val tempHolder =
            binding.purchaseListRecyclerView.getChildViewHolder(view) as InAppPurchaseListAdapter.InAppPurchaseListViewHolder
        if ((selectedId != tempHolder.sku_id)) {
            tempHolder.skuImage.backgroundTintList = ColorStateList.valueOf(requireContext().resources.getColor(R.color.translucent, null))
        } else {
            tempHolder.skuImage.backgroundTintList = ColorStateList.valueOf(requireContext().resources.getColor(R.color.gold_bright, null))
        }
    }


    private fun getProductDetailsAndUpdateUI() {
        val requireMainActivity = requireActivity() as MainActivity
        // Seconds since the last fetch started; before the first fetch this is the whole epoch
        // time in seconds.
        val timeElapsed = (Date().time - lastProductFetchTime) / 1000
        if (!isProductFetchInProgress || (timeElapsed > 30000L)) {
            isProductFetchInProgress = true
            lastProductFetchTime = Date().time
            // Runs on the main thread, and the flag is cleared only after getProductList returns
            // in this same coroutine.
            lifecycleScope.launch(Dispatchers.Main) {
                //if connected async call and update UI
                // and for any errors display in notification bar
                queryProductDetailsMap?.let {
                    val queryProductDetailsList = it.values.toList()

                    // Assumes MainActivity implements GameBillingClient, or the cast throws.
                    getProductList(requireMainActivity as GameBillingClient, queryProductDetailsList)
                }

                isProductFetchInProgress = false
            }
        }
    }

    private suspend fun getProductList(
        requireMainActivity: GameBillingClient,
        queryProductDetailsList: List<QueryProductDetailsParams.Product>,
    ) {

        // Creating a new ProductDetailsParams instance

        val productDetailsParams = QueryProductDetailsParams.newBuilder()

        // Adding a list of Product instances to the builder

        productDetailsParams.setProductList(queryProductDetailsList)
        // queryProductDetails is the billing KTX suspend extension; the result is null when the
        // activity has no billing client, which leads to the connection message below.
        val productDetailsResult = withContext(Dispatchers.IO) {
            requireMainActivity.billingClient?.queryProductDetails(productDetailsParams.build())
        }
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            //runs only when fragment is in resumed state, because fragment can get here if there are issues/ leak with fragment but the co-routine call is still running in background
            binding.StoreInitializeProgressBar.visibility = View.GONE
        }


        if (productDetailsResult == null) {
            initiateErrorMessageDialog("Could not fetch Product list. Please Check connection and try again later")
        } else {
            // Each billing response code is mapped to a message the user can act on; only OK with
            // a product list goes on to updateUI.
            when (productDetailsResult.billingResult.responseCode) {
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                    initiateErrorMessageDialog("Could not get available products.Make sure you are log in to google play store")
                }

                BillingClient.BillingResponseCode.OK -> {
                    if (productDetailsResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // An empty list still reaches updateUI, which clears
                        // productDetailsResultMap and resubmits the unchanged cache.
                        if (productDetailsResult.productDetailsList == null || (productDetailsResult.productDetailsList?.isEmpty() == true)) {
                            initiateErrorMessageDialog("No products to show. Please Check connection Or check with publisher if any products are available for purchase.")
                        }
                        productDetailsResult.productDetailsList?.let {
                            updateUI(it)
                        }
                    } else {
                        initiateErrorMessageDialog("Could not fetch Product list. Please Check connection and try again later")
                    }
                }

                // The trailing comma is allowed in a when condition list.
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                BillingClient.BillingResponseCode.ERROR,
                BillingClient.BillingResponseCode.NETWORK_ERROR,
                -> {
                    initiateErrorMessageDialog("Could not get available products.Check network")
                }

                else -> {
                    initiateErrorMessageDialog("Unknown error, could not get available products.")
                }
            }

        }

    }

    private fun updateUI(productList: List<ProductDetails>) {

        // productDetailsResultMap is replaced wholesale, so a product missing from this response
        // stops being purchasable even though testProductMap still lists it.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            //runs only when fragment is in resumed state, because fragment can get here if there are issues/ leak with fragment but the co-routine call is still running in background
            productDetailsResultMap.clear()

            for (tempProductDetails in productList) {
                // Stored before the price check, so a product without a one-time offer can still
                // be tapped and sent to the billing flow.
                productDetailsResultMap[tempProductDetails.productId] = tempProductDetails
                // One message is shown for each product that has no one-time offer, and the cache
                // keeps that product's old entry if it had one.
                if (tempProductDetails.oneTimePurchaseOfferDetails == null) {
                    initiateErrorMessageDialog("Unable to get Purchase price. Cannot process")
                    continue
                }

                tempProductDetails.oneTimePurchaseOfferDetails?.let { offerDetail ->

                    testProductMap[tempProductDetails.productId] = InAppPurchaseItem(tempProductDetails.productId,
                        getDrawableFromInAppProduct(tempProductDetails.productId),
                        tempProductDetails.title,
                        tempProductDetails.description,
                        offerDetail.formattedPrice
                    )
                }
            }

            // mutableMapOf keeps insertion order, so rows appear in the order each product id was
            // first cached.
            inAppItemAdapter!!.submitList(testProductMap.values.toList())

        }
    }

    /**
     * Any unknown id falls back to the armour drawable.
     */
    private fun getDrawableFromInAppProduct(productIdString: String): Int {
        val id = when (productIdString) {
            inAppProductId1 -> {
                R.drawable.brahma_armour_button
            }

            inAppProductId2 -> {
                R.drawable.inventory_fire_arrow
            }

            inAppProductId3 -> {
                R.drawable.buy_armour_and_fire_arrow
            }

            else -> {
                R.drawable.brahma_armour_button
            }
        }
        return id

    }

    /**
     * Ties each product id constant to a readable product name.
     */
    enum class InAppProductIdType(val productIDString: String) {
        BrahmaArmour(inAppProductId1),
        FireArrow(inAppProductId2),
        ArmourAndArrow(inAppProductId3),
        ;

        companion object {
            /**
             * The when has no else, so a new constant will not compile until it gets a name here.
             */
            fun getSimpleProductName(productType: InAppProductIdType): String {
                return when (productType) {
                    BrahmaArmour -> "Brahma armours"
                    FireArrow -> "Fire arrows"
                    ArmourAndArrow -> "Both Brahma Armours and Fire arrows "
                }
            }
        }
    }

    /**
     * Product type defaults to one-time in-app purchase.
     */
    private fun buildProductDetails(productId: String, productType: String = BillingClient.ProductType.INAPP): QueryProductDetailsParams.Product {
        return QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(productType)
            .build()
    }

    /**
     * onClick passes no offer token, so the token is set only when a caller supplies one. If the
     * activity has no billing client, nothing is launched and no message is shown.
     */
    fun launchBillingFlow(mainActivity: MainActivity, selectedProduct: ProductDetails, selectedOfferToken: String? = null) {

        // retrieve a value for "productDetails" by calling queryProductDetails()
        val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
        productDetailsParamsBuilder.setProductDetails(selectedProduct)
        if (selectedOfferToken != null) {
            productDetailsParamsBuilder.setOfferToken(selectedOfferToken)
        }
        val productDetailsParamsList =
            listOf(
                productDetailsParamsBuilder.build()
            )

        val billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build()

        // Launch the billing flow
        mainActivity.billingClient?.launchBillingFlow(requireActivity(), billingFlowParams)

    }

    /**
     * Messages asked for while not resumed are dropped silently. runOnUiThread is used because
     * callers include coroutine code, and the six-argument call goes to the
     * ActivityFragmentErrorDialog overload, not back into this method.
     */
    private fun initiateErrorMessageDialog(msg: String = "Products could not be fetched") {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            //runs only when fragment is in resumed state, because fragment can get here if there are issues/ leak with fragment but the co-routine call is still running in background
            requireActivity().runOnUiThread {
                initiateErrorMessageDialog(msg,
                    resources.getText(R.string.buy_weapon_fragment_label).toString(),
                    notificationBoxDelay,
                    lifecycleScope,
                    binding.weaponStoreNotificationCard,
                    binding.weaponStoreNotificationTextBox)
            }
        }

    }

    fun getPurchaseList() {}

    fun updateMessageBoxIfNewPurchaseFound() {}

}
