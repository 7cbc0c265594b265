/*
 * Builds the parameters for the purchase flow: coin page, item SKU list, purchase error, point
 * grant and internal error. It parses the coin page, the SKU array and the point-grant result.
 * Most builders send the current user id. The SKU request is the exception, since it sends only
 * fixed values.
 */
package net.garvilin.app.ontime.model.net

import net.garvilin.app.ontime.AppCommon
import net.garvilin.app.ontime.model.entity.PurchaseSave
import org.json.JSONArray
import org.json.JSONObject

class PurchaseClient(application: AppCommon) : ApiClientBase(application){

    val pathCoin = "/page/coin"
    val pathItemSku = "/purchase/loadItemSku"
    val pathError = "/purchase/error"
    val pathAddPoint = "/purchase/addPoint"
    val pathInnerError = "/purchase/innerError"

    private val jkPageCode = "page_code"

    private val jkPurchaseRate = "purchase_rate"

    private val pmTargetApplication = "target_application"
    private val pmTargetDevice = "target_device"
    private val pmTargetItem = "target_item"
    private val pmApplyRate = "apply_rate"
    private val pmPaymentId = "payment_id"
    private val pmPurchaseToken = "purchase_token"
    private val pmPurchaseTime = "purchase_time"
    private val pmPurchaseReceipt = "purchase_receipt"
    private val pmPurchaseSignature = "purchase_signature"
    private val pmErrorCode = "error_code"
    private val pmFatal = "fatal"

    private val jkPurchasePrice = "purchase_price"
    private val jkAddedPoint = "added_point"

    fun getPageParams(): List<Pair<String, Any>> = listOf(pmUserId to myApp.mySelf.id)

    /**
     * This is the only builder that sends no user id; both values are constants.
     */
    fun getItemSkuParams(): List<Pair<String, Any>> = listOf(
        pmTargetApplication to 1,
        pmTargetDevice to 1
    )

    fun getErrorParams(item : String, rate : Int, error : Int): List<Pair<String, Any>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmTargetItem to item,
        pmApplyRate to rate,
        pmErrorCode to error
    )

    /**
     * Every field of the saved purchase is forwarded, with orderId sent under payment_id. If the
     * object holds incomplete data, it is sent as it stands.
     */
    fun getAddPointParams(purchase : PurchaseSave): List<Pair<String, Any>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmTargetItem to purchase.item,
        pmApplyRate to purchase.rate,
        pmPaymentId to purchase.orderId,
        pmPurchaseToken to purchase.token,
        pmPurchaseTime to purchase.time,
        pmPurchaseReceipt to purchase.receipt,
        pmPurchaseSignature to purchase.signature
    )

    fun getInnerErrorParams(fatal: String): List<Pair<String, Any>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmFatal to fatal
    )

    /**
     * A missing page_code becomes null, while a missing purchase_rate throws JSONException.
     */
    fun parseCoinPage(json: JSONObject): Pair<String?, Int> {
        val pageCode = if (json.has(jkPageCode)) json.getString(jkPageCode) else null
        val purchaseRate = json.getInt(jkPurchaseRate)
        return Pair(pageCode, purchaseRate)
    }

    /**
     * Reads each array element as a string, keeping the array's order. An empty array yields an
     * empty list.
     */
    fun parseItemSku(jsonList: JSONArray) : ArrayList<String>{
        return ArrayList<String>().also { list ->
            for (i in 0 until jsonList.length()){
                list.add(jsonList.getString(i))
            }
        }
    }

    /**
     * Both values are required ints, price first and granted points second. A missing key throws
     * JSONException.
     */
    fun parseAddPoint(json: JSONObject) : Pair<Int, Int> {
        val purchasePrice = json.getInt(jkPurchasePrice)
        val addedPoint = json.getInt(jkAddedPoint)
        return Pair(purchasePrice, addedPoint)
    }

}
