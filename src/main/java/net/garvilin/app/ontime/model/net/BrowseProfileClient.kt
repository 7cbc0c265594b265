/*
 * Builds the request parameters for viewing another user's profile and for adding or removing a
 * bookmark or favorite, and parses the replies. Every parameter list is the current user's id plus
 * the target id, and the screen posts it to the matching path.
 */
package net.garvilin.app.ontime.model.net

import net.garvilin.app.ontime.AppCommon
import net.garvilin.app.ontime.enumerate.UserSex
import net.garvilin.app.ontime.model.entity.BrowseProfile
import org.json.JSONObject

/**
 * プロフィール閲覧に関するクライアントクラス
 */
class BrowseProfileClient(application: AppCommon) : ApiClientBase(application) {

    val pathDefault = "/browseProfile"
    val pathAddBookmark = "/browseProfile/bookmark/add"
    val pathReleaseBookmark = "/browseProfile/bookmark/release"
    val pathAddFavorite = "/browseProfile/favorite/add"
    val pathReleaseFavorite = "/browseProfile/favorite/release"

    private val jbkAppealList = "appeal_list"

    fun getDefaultParams(target: Long): List<Pair<String, Any>> = listOf(pmUserId to myApp.mySelf.id, pmTargetId to target)
    /**
     * Bookmark and favorite requests send exactly the default parameters.
     */
    fun getBookmarkParams(target: Long): List<Pair<String, Any>> = getDefaultParams(target)
    fun getFavoriteParams(target: Long): List<Pair<String, Any>> = getDefaultParams(target)

    fun parseBrowseProfile(json: JSONObject): BrowseProfile {
        // A missing appeal_list gives an empty list; each entry becomes (is_set, label, value).
        val appeal = json.optJSONArray(jbkAppealList)?.let { array ->
            (0 until array.length()).map { i ->
                array.getJSONObject(i).run { Triple(getBoolean("is_set"), getString("label"), getString("value")) }
            }
        } ?: emptyList()
        // Every profile field is required, so getX throws JSONException if one is missing; the
        // photo is decoded from base64 text.
        return BrowseProfile(
            json.getLong("profile_id"),
            json.getString("profile_name"),
            myApp.base64ToBitmap(json.getString("profile_photo")),
            json.getString("profile_pref"),
            json.getString("profile_city"),
            json.getInt("profile_age"),
            UserSex.fromId(json.getInt("profile_sex")),
            json.getString("profile_comment"),
            json.getBoolean("is_bookmark"),
            json.getBoolean("is_favorite"),
            appeal
        )
    }

    /**
     * (coins short, free ticket used)
     */
    fun parseAddFavorite(json: JSONObject) = Pair(json.getBoolean(jkPointShort), json.getBoolean(jkUseTicket))
}
