/*
 * Builds the request for the main screen's top data and reads its reply. Two methods copy the
 * newest-notice value and the unread message count into shared fields on the application object.
 * Three others turn bonus fields into optional ImageDialogData for the welcome, birthday and login
 * bonus dialogs. Each parser reads only its own keys from the same JSON, so they can be called in
 * any order on one response.
 */
package net.garvilin.app.ontime.model.net

import net.garvilin.app.ontime.AppCommon
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.enumerate.LoginBonusType
import net.garvilin.app.ontime.model.entity.ImageDialogData
import org.json.JSONObject

/**
 * メイン画面に関するクライアントクラス
 */
class MainClient(application: AppCommon) : ApiClientBase(application) {

    /**
     * トップデータを取得するためのAPIパス
     */
    val pathMain = "/main"

    /**
     * HTTP通信時に使用するキー / ログインフラグ
     */
    private val pmIsLogin = "is_login"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / 最新のお知らせ / なければ0
     */
    private val jkNewerInfo = "newer_info"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / 未読メッセージ数
     */
    private val jkUnreadCount = "unread_count"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / 登録ボーナスで追加されたコインの数
     */
    private val jkRegBonus = "reg_bonus"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / 誕生日ボーナスで追加されたコインの数
     */
    private val jkBirthBonus = "birth_bonus"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / ログインボーナスの種類
     */
    private val jkLoginBonusType = "login_bonus_type"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / ログインボーナスの値
     */
    private val jkLoginBonusValue = "login_bonus_value"

    /**
     * 取得に必要なパラメータを取得する
     *
     * @param isLogin ログインフラグ
     * @return 必要なパラメータ
     */
    fun getDefaultParams(isLogin: Boolean): List<Pair<String, Any>> {
        // The login flag goes out as an integer, so true becomes 1 and false becomes 0.
        return listOf(
            Pair(pmUserId, myApp.mySelf.id),
            Pair(pmIsLogin, if(isLogin) 1 else 0)
        )
    }

    /**
     * 与えられたJSONデータから、最新のお知らせがあるかのデータをパースする、処理
     *
     * @param json パース対象のデータ
     */
    fun parseNewerInfo(json: JSONObject)  {
        // A missing key sets the shared value to 0 instead of keeping the earlier one, so each
        // parsed response replaces any previous notice state.
        myApp.newerInfo = if(json.has(jkNewerInfo)) json.getInt(jkNewerInfo) else 0
    }

    /**
     * 与えられたJSONデータから、未読メッセージ数のデータをパースする、処理
     *
     * @param json パース対象のデータ
     */
    fun parseUnreadCount(json: JSONObject)  {
        // As with the notice value, an absent key resets the shared unread count to 0.
        myApp.unread = if(json.has(jkUnreadCount)) json.getInt(jkUnreadCount) else 0
    }

    /**
     * 与えられたJSONデータから、登録ボーナスのデータをパースする、処理
     *
     * @param json パース対象のデータ
     * @return 表示するダイアログのデータ / ボーナスがなければnull
     */
    fun parseRegBonus(json: JSONObject) : ImageDialogData? {
        // Returns null both when the key is absent and when its value is 0; any other value,
        // negative ones included, produces a dialog.
        return if(json.has(jkRegBonus)) {
            with(json.getInt(jkRegBonus)) {
                if(this != 0) {
                    // The amount is placed into the text, so a value of 100 gives
                    // "ようこそ\n100コインを追加しました。".
                    ImageDialogData(
                        R.drawable.img_ontime_bonus_welcome,
                        "ようこそ\n${this}コインを追加しました。",
                        R.color.text_general,
                        myApp.getString(R.string.dlg_btn_ok)
                    )
                } else {
                    null
                }
            }
        } else
            null
    }

    /**
     * 与えられたJSONデータから、誕生日ボーナスのデータをパースする、処理
     *
     * @param json パース対象のデータ
     * @return 表示するダイアログのデータ / ボーナスがなければnull
     */
    fun parseBirthBonus(json: JSONObject) : ImageDialogData? {
        // The same rule as the registration bonus applies: an absent key or a value of 0 gives
        // null.
        return if(json.has(jkBirthBonus)) {
            with(json.getInt(jkBirthBonus)) {
                if(this != 0) {
                    // For a value of 50 the text reads "無料コインGET!\n50コインを追加しました。", shown with the
                    // birthday image.
                    ImageDialogData(
                        R.drawable.img_ontime_bonus_birthday,
                        "無料コインGET!\n${this}コインを追加しました。",
                        R.color.text_general,
                        myApp.getString(R.string.dlg_btn_ok)
                    )
                } else
                    null
            }
        } else
            null
    }

    /**
     * 与えられたJSONデータから、ログインボーナスのデータをパースする、処理
     *
     * @param json パース対象のデータ
     * @return 表示するダイアログのデータ / ボーナスがなければnull
     */
    fun parseLoginBonus(json: JSONObject) : ImageDialogData? {
        // Both the type and the value keys must be present, and either one alone gives null.
        return if(json.has(jkLoginBonusType) && json.has(jkLoginBonusValue)) {
            val type = LoginBonusType.fromId(json.getInt(jkLoginBonusType))
            val value = json.getInt(jkLoginBonusValue)
            // Only the type is checked, never the value, so a value of 0 with a known type still
            // produces a dialog.
            if(type != null) {
                // Only COIN_GRANT picks the coin image, and every other known type falls to the
                // ticket image.
                val image = when(type) {
                    LoginBonusType.COIN_GRANT -> R.drawable.img_ontime_bonus_login_coin
                    else -> R.drawable.img_ontime_bonus_login_ticket
                }
                val text = when(type) {
                    // The coupon text puts type.text before the count; a value of 3 gives
                    // "クーポンGET!\n" followed by type.text and then "3回無料".
                    LoginBonusType.COIN_GRANT -> "無料コインGET!\n${value}コイン追加しました。"
                    else -> "クーポンGET!\n${type.text}${value}回無料"
                }
                // All three bonus dialogs share the same text colour and the same OK button label
                // from resources.
                ImageDialogData(
                    image,
                    text,
                    R.color.text_general,
                    myApp.getString(R.string.dlg_btn_ok)
                )
            } else null
        } else null
    }
}
