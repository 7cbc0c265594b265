/*
 * Supplies parameters for the model-change screen and its request, and parses the reply. The
 * default request sends only the user id, and its reply is turned into year options by parseYear.
 * A request sends nickname, birthday and old id, and the reply's message text is read by
 * parseRequest.
 */
package net.garvilin.app.ontime.model.net

import net.garvilin.app.ontime.AppCommon
import net.garvilin.app.ontime.ui.util.Option
import org.json.JSONObject

class ModelChangeClient(application: AppCommon) : ApiClientBase(application) {

    val pathDefault = "/modelChange"
    val pathRequest = "/modelChange/request"

    private val pmBirthday = "birthday"
    private val pmOldId = "old_user_id"
    private val jkYear = "year"

    fun getDefaultParams(): List<Pair<String, Any>> = listOf(pmUserId to myApp.mySelf.id)

    /**
     * All three values are sent exactly as given, with no format check. The name goes under the
     * nickname key inherited from the base class.
     */
    fun getRequestParams(name: String, birthday: String, oldId: String): List<Pair<String, Any>> =
        listOf(
            pmUserId to myApp.mySelf.id,
            pmNickname to name,
            pmBirthday to birthday,
            pmOldId to oldId
        )

    /**
     * A blank message means the account was moved; any other text is the server's reason.
     */
    fun parseRequest(json: JSONObject): String = json.optString("message")

    /**
     * Each key of the year object is parsed as an int and paired with its string value, so
     * {"1990": "1990"} becomes Option(1990, "1990"). A non-numeric key throws
     * NumberFormatException, and an empty object gives an empty list.
     */
    fun parseYear(json: JSONObject): List<Option> {
        val years = json.getJSONObject(jkYear)
        val keys: Iterator<String> = years.keys()
        return mutableListOf<Option>().apply {
            // キーを数値に変換し、値と組にして選択肢にする
            while (keys.hasNext()) {
                val str = keys.next()
                val value = years.getString(str)
                val key = Integer.parseInt(str)
                add(Option(key, value))
            }
        }
            .toList()
    }
}
