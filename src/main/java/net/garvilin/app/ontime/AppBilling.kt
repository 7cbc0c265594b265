/*
 * Runs in-app coin purchases through Play Billing and keeps a local record, keyed by purchase
 * token, of purchases whose coin adding or consuming is still outstanding. prepareToBilling
 * connects, then fetches product ids from the server and their ProductDetails. beginPurchaseOf
 * launches the flow for one of those ids, and onPurchasesUpdated forwards the outcome to the
 * launching activity. Callers then report back through queryConsumeAsync, failedAddPoint or
 * pendingSave, which add or drop records in the JSON list kept in preferences.
 * checkOwnedAndRetryConsume later consumes owned purchases that the list marks as added.
 */
package net.garvilin.app.ontime

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import net.garvilin.app.ontime.model.entity.PurchaseSave
import net.garvilin.app.ontime.model.net.PurchaseClient

/**
 * Play Billing for the coin items. What Play Billing reports goes to the BillingListener of the
 * screen that began the purchase; purchases still to be added or consumed are kept under
 * purchase_save.
 */
class AppBilling private constructor(private val app: AppCommon) : PurchasesUpdatedListener {

    /**
     * onPending and onSuccess come from the same update, pending first, and either may get an
     * empty list.
     */
    interface BillingListener {
        fun onSuccess(saveList: List<PurchaseSave>)
        fun onPending(pendingList: List<PurchaseSave>)
        fun onFailure(reason: String?)
    }

    private val client = PurchaseClient(app)
    /**
     * This object is the purchases listener, so every purchase result arrives in
     * onPurchasesUpdated.
     */
    private val billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build()
    /**
     * Filled asynchronously by loadItemDetails and keyed by product id; beginPurchaseOf fails for
     * any id not yet present.
     */
    private val details = HashMap<String, ProductDetails>()
    /**
     * Replaced on each beginPurchaseOf, so results go to the activity that launched the latest
     * flow.
     */
    private var listener: BillingListener? = null
    private var setupError: String? = null
    /**
     * Read once from preferences; setRateId changes only this field, and toSave stamps the current
     * value onto each record.
     */
    private var rateId = app.loadPrefAs(app.getString(R.string.rate_id_save), Constants.DEFAULT_RATE)
    private var fetchingServer = false

    fun getPurchaseClient() = client
    fun isReady() = billingClient.isReady
    fun getSetupError() = setupError
    fun setRateId(rate: Int) { rateId = rate }
    fun getFetchingServer() = fetchingServer
    fun setFetchingServer(fetching: Boolean) { fetchingServer = fetching }

    // connect, then load the item SKUs from the server and their details from Play Billing
    fun prepareToBilling() {
        // An already connected client returns here, so the details are not reloaded.
        if (billingClient.isReady) return
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                setupError = if (result.responseCode == BillingClient.BillingResponseCode.OK) null else result.debugMessage
                if (setupError == null) loadItemDetails()
            }
            override fun onBillingServiceDisconnected() {
                // A disconnect sets a non-null value, so getSetupError no longer reports success;
                // nothing here reconnects.
                setupError = ""
            }
        })
    }

    private fun loadItemDetails() {
        // A failed server request returns with no callback and leaves details as they were.
        client.pathItemSku.httpPost(client.getItemSkuParams()).responseJson { _, _, result ->
            if (result !is Result.Success) return@responseJson
            val products = client.parseItemSku(result.value.array()).map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.INAPP).build()
            }
            if (products.isEmpty()) return@responseJson
            billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { _, list ->
                list.forEach { details[it.productId] = it }
            }
        }
    }

    fun beginPurchaseOf(activity: Activity, item: String) {
        // An activity that doesn't implement BillingListener leaves the listener null, so the
        // results of this flow are dropped.
        listener = activity as? BillingListener
        // With no details for the id, onFailure is called and no flow is launched; the ?: Unit
        // covers a null listener.
        val product = details[item] ?: return listener?.onFailure("商品情報を取得できません") ?: Unit
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build()
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params)).build())
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // A null purchase list counts as empty, so both callbacks get empty lists.
                val list = purchases ?: emptyList()
                listener?.onPending(list.filter { it.purchaseState == Purchase.PurchaseState.PENDING }.map { toSave(it) })
                listener?.onSuccess(list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.map { toSave(it) })
            }
            // A user cancel reports a null reason, while other errors pass Play Billing's debug
            // message.
            BillingClient.BillingResponseCode.USER_CANCELED -> listener?.onFailure(null)
            else -> listener?.onFailure(result.debugMessage)
        }
    }

    /**
     * Consumes the owned purchases whose coins the server has already added.
     */
    fun checkOwnedAndRetryConsume() {
        if (!billingClient.isReady) return
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        billingClient.queryPurchasesAsync(params) { _, owned ->
            val added = loadSaves().filter { it.added }.map { it.token }
            // Only purchases both owned and saved with added set are consumed: saved A (added) and
            // B, owned A and C, consumes A alone.
            owned.filter { it.purchaseToken in added }.forEach { queryConsumeAsync(toSave(it).apply { this.added = true }, "checkOwnedAndRetryConsume") }
        }
    }

    fun queryConsumeAsync(save: PurchaseSave, from: String) {
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(save.token).build()) { result, _ ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // A successful consume drops the record with this token; other records stay.
                storeSaves(loadSaves().filter { it.token != save.token })
            } else {
                // On failure the record is kept, replacing any earlier one with the same token,
                // and reported with the caller's name.
                keep(save)
                reportInner("$from - consume: ${result.debugMessage}")
            }
        }
    }

    // reported to the server and kept for a retry
    fun failedAddPoint(save: PurchaseSave, message: String) {
        keep(save)
        client.pathError.httpPost(client.getErrorParams(save.item, save.rate, 0)).responseJson { _, _, _ -> }
        reportInner(message)
    }

    fun pendingSave(save: PurchaseSave, from: String) {
        keep(save)
        MyLog.e("pendingSave", from)
    }

    private fun reportInner(fatal: String) {
        client.pathInnerError.httpPost(client.getInnerErrorParams(fatal)).responseJson { _, _, _ -> }
    }

    /**
     * A purchase with no product gives an empty item, and a null order id gives an empty order id.
     */
    private fun toSave(purchase: Purchase) = PurchaseSave(
        purchase.products.firstOrNull() ?: "",
        rateId,
        purchase.orderId ?: "",
        purchase.purchaseToken,
        purchase.purchaseTime,
        purchase.originalJson,
        purchase.signature
    )

    private fun keep(save: PurchaseSave) {
        // At most one record per token, newest last: keeping B over [A, B, C] gives [A, C, B].
        storeSaves(loadSaves().filter { it.token != save.token } + save)
    }

    private fun loadSaves(): List<PurchaseSave> =
        Gson().fromJson(app.loadPrefAs(app.getString(R.string.purchase_save), "[]"), Array<PurchaseSave>::class.java).toList()

    private fun storeSaves(saves: List<PurchaseSave>) {
        app.savePrefAs(app.getString(R.string.purchase_save), Gson().toJson(saves))
    }

    companion object {
        private var instance: AppBilling? = null

        /**
         * The cached instance is reused only for the same AppCommon object; any other one gets a
         * new AppBilling that replaces it.
         */
        fun getInstance(app: AppCommon): AppBilling =
            instance?.takeIf { it.app === app } ?: AppBilling(app).also { instance = it }
    }
}
