/*
 * Sends the user id for the page requests and reads the reply, whose page code is optional and
 * whose purchase rate is required.
 */
package net.garvilin.app.ontime.model.net

import net.garvilin.app.ontime.AppCommon
import org.json.JSONObject

class PageClient(application: AppCommon) : ApiClientBase(application) {

    val pathMypage = "/page/mypage"
    val pathCoin = "/page/coin"
    val pathHelp = "/page/help"
    val pathRule = "/page/rule"

    private val jkPageCode = "page_code"

    private val jkPurchaseRate = "purchase_rate"

    fun getPageParams(): List<Pair<String, Any>> = listOf(pmUserId to myApp.mySelf.id)

    fun parsePageCode(json: JSONObject): String? = if (json.has(jkPageCode)) json.getString(jkPageCode) else null

    /**
     * A missing page_code becomes null, but purchase_rate must be present, or getInt throws
     * JSONException.
     */
    fun parseCoinPage(json: JSONObject): Pair<String?, Int> {
        val pageCode = if (json.has(jkPageCode)) json.getString(jkPageCode) else null
        val purchaseRate = json.getInt(jkPurchaseRate)
        return Pair(pageCode, purchaseRate)
    }
}
