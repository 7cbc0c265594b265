package net.garvilin.app.ontime.model.net

import net.garvilin.app.ontime.AppCommon
import net.garvilin.app.ontime.model.entity.Appeal
import net.garvilin.app.ontime.ui.util.Option
import org.json.JSONObject

/**
 * 詳細検索の選択肢に関するクライアントクラス
 */
class SearchClient(application: AppCommon) : ApiClientBase(application) {

    val pathDetail = "/search/detail"

    fun getDetailParams(): List<Pair<String, Any>> = listOf(pmUserId to myApp.mySelf.id)

    // {"value": "text", ...} in the server's order
    fun parseArea(json: JSONObject): ArrayList<Option> {
        val areas = json.getJSONObject("area")
        return areas.keys().asSequence().mapTo(ArrayList()) { Option(it.toInt(), areas.getString(it)) }
    }

    // [{"category": 1, "label": "...", "items": {"value": "text", ...}}, ...]
    fun parseAppeal(json: JSONObject): ArrayList<Appeal> {
        val array = json.getJSONArray("appeal_list")
        return (0 until array.length()).mapTo(ArrayList()) { i ->
            array.getJSONObject(i).run {
                val items = getJSONObject("items")
                Appeal(getInt("category"), getString("label"), items.keys().asSequence().map { Option(it.toInt(), items.getString(it)) }.toList())
            }
        }
    }
}
