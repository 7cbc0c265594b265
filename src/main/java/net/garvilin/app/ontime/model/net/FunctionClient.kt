package net.garvilin.app.ontime.model.net

import net.garvilin.app.ontime.AppCommon

/**
 * 機能設定に関するクライアントクラス
 */
class FunctionClient(application: AppCommon) : ApiClientBase(application) {

    /**
     * メッセージのプッシュ通知を設定するためのAPIパス
     */
    val pathMsgPush = "/function/messagePush"

    /**
     * HTTP通信時に使用するキー / プッシュ通知を受け取るか / 1受け取る 0受け取らない
     */
    private val pmMsgPushActive = "msg_push_active"

    /**
     * 与えられた情報をHTTP通信用のパラメータにする
     *
     * @param isActive プッシュ通知を受け取るか / TRUE受け取る FALSE受け取らない
     * @return 必要なパラメータ
     */
    fun getMsgPushParams(isActive: Boolean): List<Pair<String, Any>> {
        // The server key takes 1 or 0, so the Boolean is converted here and not sent as true or
        // false.
        return listOf(
            Pair(pmUserId, myApp.mySelf.id),
            Pair(pmMsgPushActive, if(isActive) 1 else 0)
        )
    }
}
