/*
 * Supplies the sign-up screen's request parameters and parses its choices. Years, prefectures and
 * cities arrive as JSON objects mapping numeric strings to labels and become Option lists. A
 * chosen prefecture is sent back to get its cities, and the final registration sends the user's id
 * with every profile field.
 */
package net.garvilin.app.ontime.model.net

import net.garvilin.app.ontime.AppCommon
import net.garvilin.app.ontime.ui.util.Option
import org.json.JSONObject

/**
 * プロフィール作成（新規登録）に関するクライアントクラス
 */
class RegisterClient(application: AppCommon) : ApiClientBase(application) {

    val pathDefault = "/register"
    val pathCity = "/register/city"
    val pathRegister = "/register/regist"

    private val pmSex = "sex"
    private val pmYear = "year"
    private val pmMonth = "month"
    private val pmDay = "day"
    private val pmPref = "pref"
    private val pmCity = "city"
    private val pmComment = "comment"
    private val jkMessage = "message"

    /**
     * A getter, so each use reads the current user id.
     */
    val defaultParams: List<Pair<String, Any>> get() = listOf(pmUserId to myApp.mySelf.id)

    fun getCityParams(pref: Int): List<Pair<String, Any>> = listOf(pmUserId to myApp.mySelf.id, pmPref to pref)

    /**
     * Each argument goes under its own key next to the current user id.
     */
    fun getRegisterParams(name: String, sex: Int, year: Int, month: Int, day: Int, pref: Int, city: Int, comment: String): List<Pair<String, Any>> =
        listOf(
            pmUserId to myApp.mySelf.id,
            pmNickname to name,
            pmSex to sex,
            pmYear to year,
            pmMonth to month,
            pmDay to day,
            pmPref to pref,
            pmCity to city,
            pmComment to comment
        )

    /**
     * The three lists differ only in the object key they read.
     */
    fun parseYear(json: JSONObject): List<Option> = parseOptions(json, "year")
    fun parsePrefecture(json: JSONObject): List<Option> = parseOptions(json, "prefecture")
    fun parseCity(json: JSONObject): List<Option> = parseOptions(json, "city")

    /**
     * 自己紹介の初期文
     */
    fun parseComment(json: JSONObject): String = json.optString("comment")

    /**
     * A blank message means registered; any other text is the server's reason.
     */
    fun parseRegister(json: JSONObject): String = json.optString(jkMessage)

    // {"value": "text", ...} in the server's order, as ModelChangeClient reads its years
    private fun parseOptions(json: JSONObject, key: String): List<Option> {
        val options = json.getJSONObject(key)
        // Key "12" with label "x" gives Option(12, "x"); a non-numeric key throws
        // NumberFormatException.
        return options.keys().asSequence().map { Option(it.toInt(), options.getString(it)) }.toList()
    }
}
