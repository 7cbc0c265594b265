/*
 * Builds a request for the notice list that carries only the user's ID, and converts the info_list
 * array in the reply into Information objects made of time, title and body strings.
 */
package net.garvilin.app.ontime.model.net

import net.garvilin.app.ontime.AppCommon
import net.garvilin.app.ontime.model.entity.Information
import org.json.JSONObject

/**
 * お知らせに関するクライアントクラス
 */
class InformationClient(application: AppCommon) : ApiClientBase(application) {

    /**
     * お知らせを取得するためのAPIパス
     */
    val pathDefault = "/information"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / お知らせリスト
     */
    val jbkInfoList = "info_list"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / お知らせ時間
     */
    val jkInfoTime = "info_time"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / お知らせタイトル
     */
    val jkInfoTitle = "info_title"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / お知らせ本文
     */
    val jkInfoBody = "info_body"

    /**
     * お知らせを取得するためのパラメータを作成する
     *
     * @return 必要なパラメータ
     */
    fun getDefaultParams() : List<Pair<String, Any>> {
        return listOf(
            Pair(pmUserId, myApp.mySelf.id)
        )
    }

    /**
     * 与えられたJSONデータから、お知らせのデータをパースする
     *
     * @param json パース対象のデータ
     * @return パースしたお知らせのデータ
     */
    fun parseInformation(json: JSONObject) : ArrayList<Information> {
        val list: ArrayList<Information> = ArrayList()
        // A reply without info_list gives an empty list. An element lacking the time, title or
        // body key makes getString throw JSONException, and the whole parse fails.
        if(json.has(jbkInfoList)) {
            val array = json.getJSONArray(jbkInfoList)
            for(i in 0 until array.length()) {
                // apply makes each array element the receiver, so the three getString calls read
                // that element's fields.
                array.getJSONObject(i).apply {
                    list.add(
                        Information(
                            getString(jkInfoTime),
                            getString(jkInfoTitle),
                            getString(jkInfoBody)
                        )
                    )
                }
            }
        }
        // The list keeps the server's array order, because elements are appended by ascending
        // index.
        return list
    }
}
