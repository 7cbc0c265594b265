/*
 * Base for the server clients: holds shared request keys, checks the status of each JSON reply and
 * turns the myself block into the app's MySelf. parseMySelf replaces myApp.mySelf, updates the
 * system limits when sent and saves MySelf locally; updateToken and isStopStatus then read that
 * state. The limits live in a private companion, so every client sees the last parsed values.
 */
package net.garvilin.app.ontime.model.net

import android.content.Context
import android.net.ConnectivityManager
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import net.garvilin.app.ontime.AppCommon
import net.garvilin.app.ontime.Constants
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.enumerate.UserSex
import net.garvilin.app.ontime.model.entity.MySelf
import net.garvilin.app.ontime.showToast
import org.json.JSONObject

/**
 * 各クライアントの基底クラス / 共通のキー、応答の確認、自身の情報の解析
 */
open class ApiClientBase(application: AppCommon) {

    /**
     * サーバが返すシステム設定 / 各入力の最大文字数
     */
    data class SystemSetting(val nicknameLength: Int = 10, val commentLength: Int = 200, val snitchLength: Int = 200)

    val myApp = application

    /**
     * Keys shared with subclasses for request parameters and reply fields.
     */
    protected val pmUserId = "user_id"
    protected val pmTargetId = "target_id"
    protected val pmAlready = "already"
    protected val pmNickname = "nickname"
    protected val jkPosition = "position"
    protected val jkPointShort = "point_short"
    protected val jkUseTicket = "use_ticket"

    private val pathUpdateToken = "/updateToken"
    private val pmToken = "token"
    private val jkStatus = "status"
    private val jkErrorMessage = "error_message"
    private val jkReport = "report"
    private val jbkMySelf = "myself"
    private val jbkSystem = "system"
    /**
     * The only status that checkResponse accepts.
     */
    private val statusNormal = 0

    /**
     * 最後に解析したシステム設定 / 全クライアントで共有
     */
    val system: SystemSetting get() = sharedSystem

    /**
     * 通報への応答 / 空なら受付済み
     */
    var report = ""
        private set

    init {
        // The server root is handed to Fuel once; a base path set before (a setting) is kept.
        if (FuelManager.instance.basePath == null) FuelManager.instance.basePath = Constants.apiRoot
    }

    /**
     * Only the active network is checked; with none, the result is false.
     */
    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * A normal status gives true. Otherwise the server's message, or the given one when the server
     * sent none, is shown and false is returned.
     */
    fun checkResponse(json: JSONObject, error: String): Boolean {
        // A reply without a status reads as -1 and so counts as an error.
        if (json.optInt(jkStatus, -1) == statusNormal) return true
        val message = json.optString(jkErrorMessage)
        myApp.showToast(message.ifBlank { error })
        return false
    }

    /**
     * Required keys use getX and throw JSONException when missing; nickname and token use
     * optString, which gives an empty string when absent. A missing sex reads as 0, and that or
     * any unknown id becomes MALE through UserSex.fromId.
     */
    fun parseMySelf(json: JSONObject) {
        json.getJSONObject(jbkMySelf).apply {
            myApp.mySelf = MySelf(
                getLong("user_id"),
                getString("target"),
                optString("nickname"),
                getString("user_serial"),
                optString("token"),
                UserSex.fromId(optInt("sex")),
                getBoolean("registered"),
                getBoolean("purchaser"),
                getBoolean("active"),
                getBoolean("push"),
                getBoolean("msg_push"),
                getBoolean("city_display"),
                getBoolean("maintenance"),
                getBoolean("token_refresh"),
            )
        }
        // Without a system block the previous limits stay, or the defaults 10, 200 and 200 if none
        // was ever parsed.
        if (json.has(jbkSystem)) json.getJSONObject(jbkSystem).apply {
            sharedSystem = SystemSetting(getInt("nickname_length"), getInt("comment_length"), getInt("snitch_length"))
        }
        // A JSON error above skips this save.
        myApp.saveMyselfToLocal()
    }

    /**
     * Sends the push token kept in prefs when the server asked for a refresh.
     */
    fun updateToken() {
        val token = myApp.loadPrefAs(myApp.getString(R.string.registration_token), "")
        // No request is sent unless the server set tokenRefresh and a token is stored.
        if (!myApp.mySelf.tokenRefresh || token.isBlank()) return
        pathUpdateToken.httpPost(listOf(pmUserId to myApp.mySelf.id, pmToken to token)).responseJson { _, _, result ->
            if (result is Result.Success && checkResponse(result.value.obj(), "")) {
                // The flag clears only after the server accepts, so a failed send is tried again
                // on the next call.
                myApp.mySelf.token = token
                myApp.mySelf.tokenRefresh = false
                myApp.saveMyselfToLocal()
            }
        }
    }

    /**
     * True during maintenance or when the account is inactive.
     */
    fun isStopStatus(): Boolean = myApp.mySelf.maintenance || !myApp.mySelf.active

    fun parseReport(json: JSONObject) {
        report = json.optString(jkReport)
    }

    private companion object {
        /**
         * One value for every client, replaced by parseMySelf.
         */
        var sharedSystem = SystemSetting()
    }
}
