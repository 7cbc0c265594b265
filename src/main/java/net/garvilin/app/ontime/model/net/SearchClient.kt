/*
 * Builds search requests and parses search results and the choices for detailed search. The
 * default search sends the user id and adds the six condition fields only while the saved
 * SearchCondition is active, so an inactive condition sends user_id alone. Result users, areas and
 * appeal categories come back as JSON and become SearchUser, Option and Appeal lists, with photos
 * decoded from base64.
 */
package net.garvilin.app.ontime.model.net

import net.garvilin.app.ontime.AppCommon
import net.garvilin.app.ontime.enumerate.UserSex
import net.garvilin.app.ontime.model.behavior.SearchCondition
import net.garvilin.app.ontime.model.entity.Appeal
import net.garvilin.app.ontime.model.entity.SearchUser
import net.garvilin.app.ontime.ui.util.Option
import org.json.JSONObject

/**
 * 検索と詳細検索の選択肢に関するクライアントクラス
 */
class SearchClient(application: AppCommon) : ApiClientBase(application) {

    val pathDefault = "/search"
    val pathDetail = "/search/detail"
    val pathConsume = "/browseProfile/consume"

    /**
     * The detail request sends only the user id.
     */
    fun getDetailParams(): List<Pair<String, Any>> = listOf(pmUserId to myApp.mySelf.id)

    // the saved condition goes with the request only while it is active
    fun getDefaultParams(sc: SearchCondition): List<Pair<String, Any>> = listOf<Pair<String, Any>>(pmUserId to myApp.mySelf.id) +
        if (!sc.active) emptyList() else listOf("age_from" to sc.ageFrom, "age_to" to sc.ageTo, "area" to sc.area, "sex" to sc.sex,
            "photo" to sc.photo, "appeal" to sc.appealText)

    /**
     * The consume request names the user and the target profile.
     */
    fun getConsumeParams(target: Long): List<Pair<String, Any>> = listOf(pmUserId to myApp.mySelf.id, pmTargetId to target)

    // [{"search_id": 1, "search_name": "...", "search_photo": "base64", ...}, ...]
    fun parseSearch(json: JSONObject): ArrayList<SearchUser> {
        // A missing list or field throws JSONException; sex ids go through UserSex.fromId, so an
        // unknown id becomes MALE.
        val array = json.getJSONArray("search_list")
        return (0 until array.length()).mapTo(ArrayList()) { i ->
            array.getJSONObject(i).run {
                SearchUser(getLong("search_id"), getString("search_name"), myApp.base64ToBitmap(getString("search_photo")),
                    getString("search_pref"), getString("search_city"), getInt("search_age"), UserSex.fromId(getInt("search_sex")),
                    getString("search_comment"))
            }
        }
    }

    // {"value": "text", ...} in the server's order
    fun parseArea(json: JSONObject): ArrayList<Option> {
        val areas = json.getJSONObject("area")
        // Keys become the Option values, so a non-numeric key throws NumberFormatException.
        return areas.keys().asSequence().mapTo(ArrayList()) { Option(it.toInt(), areas.getString(it)) }
    }

    // [{"category": 1, "label": "...", "items": {"value": "text", ...}}, ...]
    fun parseAppeal(json: JSONObject): ArrayList<Appeal> {
        val array = json.getJSONArray("appeal_list")
        return (0 until array.length()).mapTo(ArrayList()) { i ->
            array.getJSONObject(i).run {
                val items = getJSONObject("items")
                // Each category starts unselected, with selected at OPTION_BLANK; items {"1": "a",
                // "2": "b"} give Options 1 and 2.
                Appeal(getInt("category"), getString("label"), items.keys().asSequence().map { Option(it.toInt(), items.getString(it)) }.toList())
            }
        }
    }
}
