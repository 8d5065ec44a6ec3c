/*
 * Stand-in for Google Play Billing, which no registry here serves. It is no billing service and
 * answers unpaid: connecting succeeds, every product asked for is offered, and a purchase flow ends
 * declined unless a test has called BillingClient.payNextFlow() first. Purchases are kept for the
 * rest of the process.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.UUID

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(result: BillingResult, list: MutableList<SkuDetails>?)
}

interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class SkuDetails(val sku: String, val type: String) {
    override fun toString() = "SkuDetails($sku, $type)"
}

class Purchase(val sku: String) {
    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>?)

    val purchaseState = PurchaseState.PURCHASED
    val purchaseToken = UUID.randomUUID().toString()
    var isAcknowledged = false
        internal set

    override fun toString() = "Purchase($sku, acknowledged: $isAcknowledged)"
}

class SkuDetailsParams private constructor(val skus: List<String>, val type: String) {
    class Builder {
        private var skus = listOf<String>()
        private lateinit var type: String
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder {
        private lateinit var skuDetails: SkuDetails
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private lateinit var purchaseToken: String
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener!!)
    }

    var isReady = false
        private set

    /**
     * The setup callback runs inside this call and isReady is true at once, whereas Play Billing
     * connects asynchronously and reports setup later.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK),
            params.skus.map { SkuDetails(it, params.type) }.toMutableList())
    }

    /**
     * The activity is ignored and the purchase listener runs before this returns, whereas Play
     * Billing shows its purchase screen on that activity and reports the outcome later.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (paysNextFlow) {
            paysNextFlow = false
            val purchase = Purchase(params.skuDetails.sku)
            owned.add(purchase)
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
        } else {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "declined"), null)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * The type is ignored and every owned purchase comes back, whereas Play Billing returns only
     * purchases of the type asked for.
     */
    fun queryPurchases(type: String) = Purchase.PurchasesResult(BillingResponseCode.OK, owned.toList())

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        owned.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    companion object {
        private val owned = mutableListOf<Purchase>()
        private var paysNextFlow = false

        fun newBuilder(context: Context) = Builder()

        /** For tests only: the next purchase flow pays. */
        fun payNextFlow() {
            paysNextFlow = true
        }

        /** For tests only: nothing is owned and no flow pays. */
        fun forgetPurchases() {
            owned.clear()
            paysNextFlow = false
        }
    }
}
