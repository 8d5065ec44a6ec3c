/*
 * Tracks whether the single in-app product SKU_ID has been bought, and guards a paid action behind
 * it, using the Play Billing client. getInstance creates a shared instance and calls init, which
 * builds the billing client, reads a cached BOUGHT flag from default shared preferences and
 * connects. When the connection succeeds, loadPurchase fetches the product details, and
 * initProducts then asks checkBoughtFull to query existing purchases. checkAndDo either runs the
 * paid action at once or launches the billing flow through pay; the purchase listener later sets
 * boughtFull, acknowledges the purchase and runs the stored paidAction.
 */
package en.kve.free.learncolor

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

class PurchaseHelper {


    private lateinit var billingClient: BillingClient
    /**
     * Details from the first entry of the SKU query; pay does nothing while this is still null.
     */
    internal var skuDetail: SkuDetails? = null
    /**
     * Three states: null means not yet known, and it makes getInstance run init again.
     * checkBoughtFull and initProducts reset it to null when no matching purchase or product is
     * found.
     */
    private var boughtFull: Boolean? = null
    private lateinit var preferences: SharedPreferences
    /**
     * Preference key for the cached purchase flag; acknowledge writes it and init reads it.
     */
    private val BOUGHT: String = "BOUGHT"

    companion object {
        const val TAG = "PurchaseHelper"
        const val SKU_ID = "all_colors"

        private var instance: PurchaseHelper? = null

        /**
         * Creates the instance lazily. init also runs again on every call while boughtFull is
         * null, so each such call builds a new billing client and opens a new connection.
         */
        fun getInstance(activity: Activity): PurchaseHelper {
            if (instance == null) {
                instance = PurchaseHelper()
            }
            if (instance!!.boughtFull == null) {
                instance!!.init(activity)
            }
            return instance!!
        }
    }

    /**
     * Each call replaces any earlier client. The listener must be set here, because results of
     * launchBillingFlow arrive only through purchaseUpdateListener. A stored true sets boughtFull
     * before connecting, so isBoughtFullFast can answer true right away; a stored false leaves
     * boughtFull as it was.
     */
    fun init(activity: Activity) {
        val context: Context = activity
        val builder = BillingClient.newBuilder(context)
            .enablePendingPurchases() // to support pending purchases
            .setListener(purchaseUpdateListener)
        billingClient = builder.build()
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        if (preferences.getBoolean(BOUGHT, false))                 {boughtFull = true}
        startConnection()
    }

    private fun startConnection() {
        billingClient.startConnection(billingClientStateListener)
    }

    /**
     * Writes the current boughtFull to preferences first, so a false or null state stores false.
     * Only a purchase counted as bought and not yet acknowledged is sent for acknowledgement, and
     * the response is only logged.
     */
    private fun acknowledge(purchase: Purchase) {
        preferences.edit().putBoolean(BOUGHT, true == boughtFull).apply()
        if (true == boughtFull && !purchase.isAcknowledged) {
                val acPurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient.acknowledgePurchase(acPurchaseParams, object : AcknowledgePurchaseResponseListener {
                    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                        Log.d(TAG, "Purchase was acknowledged ${billingResult.responseCode} ${billingResult.debugMessage}")
                    }
                })
        }
    }


    /**
     * Receives the results of the billing flow. On a non-OK code or an empty list, the listed
     * failure codes set false and any other code sets true. For example, ITEM_ALREADY_OWNED gives
     * true, and so does OK with an empty list. Otherwise only the first purchase is checked, with
     * PENDING counted as bought. When the result is true, the paidAction stored by pay runs, so
     * pay must have assigned it beforehand.
     */
    private val purchaseUpdateListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases.isNullOrEmpty()) {
                Log.w(TAG, "Billing result ${billingResult.responseCode}  ${billingResult.debugMessage}" )
                boughtFull =
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED ||
                        billingResult.responseCode == BillingClient.BillingResponseCode.ERROR ||
                        billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT ||
                        billingResult.responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR ||
                        billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED ||
                        billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                        billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ||
                        billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                    ) {
                        Log.d(TAG, "The item is not bought.")
                        false
                    } else {
                        Log.d(TAG, "With this response code is boughtFull true")
                        true
                    }
            } else {
                val purchaseState =  purchases[0].purchaseState
                Log.d(TAG, "Billing purchase state  ${purchaseState}")
                boughtFull = purchaseState == Purchase.PurchaseState.PURCHASED ||
                        purchaseState == Purchase.PurchaseState.PENDING
                acknowledge(purchases[0])
            }
            if (boughtFull == true) {
                Log.d(TAG, " The item is bought, paid action is calling.")
                paidAction.invoke()
            }
        }


    /**
     * Only a successful setup leads to loadPurchase. A disconnect is only logged; reconnecting
     * happens in pay, when launchBillingFlow reports SERVICE_DISCONNECTED.
     */
    private val billingClientStateListener: BillingClientStateListener = object : BillingClientStateListener {
        override fun onBillingServiceDisconnected() {
            Log.d(TAG, "BILLING | onBillingServiceDisconnected | DISCONNECTED")
        }

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "BILLING | startConnection | RESULT OK  ready: ${billingClient.isReady}")
                loadPurchase()
            } else {
                Log.d(TAG, "BILLING | startConnection | RESULT: ${billingResult.responseCode} ${billingResult.debugMessage}   ready: ${billingClient.isReady}")
            }
        }
    }

    /**
     * When the state is unknown, isBoughtFull falls back to the synchronous checkBoughtFull, so
     * purchases are queried before deciding whether to pay.
     */
    fun checkAndDo(activity: Activity, paidAction: () -> Unit) {
        if (!isBoughtFull()) {
            Log.d(TAG, "Full is not bought, paying." )
            pay(activity, paidAction)
        } else {
            paidAction.invoke()
        }
    }

    private lateinit var paidAction: () -> Unit

    /**
     * Returns without running or paying for the action when product details have not loaded yet.
     * The action is stored before the flow is launched, so the listener can run it afterwards.
     */
    private fun pay(activity: Activity, paidAction: () -> Unit) {
        if (skuDetail == null) {
            Log.w(TAG, "SkuDetail is not initialized yet")
            return
        }
        Log.d(TAG, "Paying ${skuDetail ?:  throw UninitializedPropertyAccessException("skuDetail")}")
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetail ?:  throw UninitializedPropertyAccessException("skuDetail"))
            .build()
        this.paidAction = paidAction
        val responseCode = billingClient.launchBillingFlow(activity, flowParams)
        Log.d(TAG,"BILLING was launch billing flow " + responseCode.responseCode + "  " + responseCode.debugMessage)
        if (responseCode.responseCode ==  BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            if (!billingClient.isReady) {
                Log.d(TAG, "BILLING reconnecting")
                // The first disconnect remembers the activity, so that checkBoughtFull can call
                // pay again after reconnecting; a disconnect while it is already set clears it
                // instead.
                payAfterWithActivity = if (payAfterWithActivity == null) activity else null
                init(activity)
            }
        }
    }

    private var payAfterWithActivity: Activity? = null
    /**
     * Answers from the cached state only, without a billing query; unknown counts as not bought.
     */
    fun isBoughtFullFast(): Boolean {
        Log.d(TAG, "bought? $boughtFull")
        return boughtFull ?: false
    }

    private fun isBoughtFull(): Boolean {
        return boughtFull ?: checkBoughtFull()
    }

    /**
     * Called after setup succeeds. It asks for details of the one INAPP SKU and hands the list to
     * initProducts.
     */
    private fun loadPurchase() {
        if (billingClient.isReady) {
            val params = SkuDetailsParams.newBuilder().setSkusList(listOf(SKU_ID))
                .setType(BillingClient.SkuType.INAPP)
                .build()

            billingClient.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(result: BillingResult, list: MutableList<SkuDetails>?) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "querySkuDetailsAsync OK")
                        initProducts(list)
                    } else {
                        Log.d(TAG,"Can't querySkuDetailsAsync, responseCode: ${result.responseCode}")
                    }

                }
            })
        } else {
            Log.d(TAG, "Billing Client not ready")
        }
    }

    /**
     * Keeps only the first entry. A null or empty list resets boughtFull to unknown.
     */
    private fun initProducts(skuDetailsList: MutableList<SkuDetails>?) {
        if (!skuDetailsList.isNullOrEmpty()) {
            skuDetail = skuDetailsList[0]
            Log.d(TAG, "skuDetail $skuDetail")
            checkBoughtFull()
        } else {
            Log.d(TAG,"There are no products")
            boughtFull = null
        }
    }

    /**
     * Queries cached purchases synchronously, so the client must already be connected. Only the
     * first purchase is inspected; if its SKU differs from SKU_ID, the state becomes unknown.
     * PURCHASED, PENDING or UNSPECIFIED_STATE all set true.
     */
    private fun checkBoughtFull(): Boolean {
        Log.d(TAG, "Billing client is ready: ${billingClient.isReady}")
        Log.d(TAG, "Checking purchase")
        val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        Log.d(TAG, "Checked ${result.responseCode} ${result.purchasesList}")
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            if (result.purchasesList != null && !result.purchasesList.isEmpty()) {
                val p: Purchase =  result.purchasesList[0]
                if (p.sku == SKU_ID) {
                    boughtFull = p.purchaseState == Purchase.PurchaseState.PURCHASED ||
                            p.purchaseState == Purchase.PurchaseState.PENDING ||
                            p.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE
                    Log.d(TAG, "The item $SKU_ID is in status ${p.purchaseState} it means bought." )
                    acknowledge(p)
                    return boughtFull!!
                } else {
                    boughtFull = null
                    return false
                }
            } else {
                Log.d(TAG, "Nothing is bought")
                boughtFull = null
                // After a reconnect triggered by pay, an empty purchase list retries the payment
                // with the remembered activity and the stored paidAction.
                if (payAfterWithActivity != null) {
                    Log.d(TAG, "Pay after reinitializing")
                    pay(payAfterWithActivity ?: throw NullPointerException(), paidAction)
                }
                return false
            }
        } else {
            boughtFull = null
            return false
        }
    }
}
