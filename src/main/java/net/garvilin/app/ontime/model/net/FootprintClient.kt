/*
 * Builds the request parameters for the footprint list, its difference query and the profile-view
 * consume call, and turns the server's JSON reply into Footprint objects. The path constants are
 * public so callers can pair them with these parameter lists. The JSON keys are private and are
 * read only by the two parsers. Both parsers read the same three optional arrays from one response
 * and return them as a Triple of footprints, illegal user IDs and (ID, time) order pairs.
 * parseDifference differs only in tagging each footprint with its display position, and every
 * request carries the current user's ID from the application object.
 */
package net.garvilin.app.ontime.model.net

import net.garvilin.app.ontime.AppCommon
import net.garvilin.app.ontime.enumerate.UserSex
import net.garvilin.app.ontime.model.entity.Footprint
import org.json.JSONObject

/**
 * 足あとリストに関するクライアントクラス
 */
class FootprintClient(application: AppCommon) : ApiClientBase(application) {

    /**
     * 足あとリストを取得するためのAPIパス
     */
    val pathDefault = "/footprint"

    /**
     * 足あとリストの差分を取得するためのAPIパス
     */
    val pathDiff = "/footprint/difference"

    /**
     * プロフィールを閲覧するために消費をするためのAPIパス
     */
    val pathConsume = "/browseProfile/consume"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / 足あとリスト
     */
    private val jbkFootprintList = "footprint_list"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / 足あとの順序リスト
     */
    private  val jbkOrderList = "order_list"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / 不正なユーザIDのリスト
     */
    private  val jbkIllegalList = "illegal_list"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / ユーザID
     */
    private val jkFootprintId = "footprint_id"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / 画像
     */
    private val jkFootprintPhoto = "footprint_photo"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / ユーザ名
     */
    private val jkFootprintName = "footprint_name"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / 都道府県
     */
    private val jkFootprintPref = "footprint_pref"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / 地域
     */
    private val jkFootprintCity = "footprint_city"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / 年齢
     */
    private val jkFootprintAge = "footprint_age"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / 性別
     */
    private val jkFootprintSex = "footprint_sex"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / コメント
     */
    private val jkFootprintComment = "footprint_comment"

    /**
     * HTTP通信時にJsonパースする際に使用するキー / アクセスした時間
     */
    private val jkFootprintTime = "footprint_time"

    /**
     * 足あとリストを取得するためのパラメータを作成する
     *
     * @param already すでに表示しているリスト部分
     * @return 必要なパラメータ
     */
    fun getDefaultParams(already: List<Long>) : List<Pair<String, Any>> {
        // The already list goes out as one comma-joined string, so [12, 34] becomes "12,34". An
        // empty list is sent as an empty string instead of being left out, so the parameter is
        // always present.
        return listOf(
            Pair(pmUserId, myApp.mySelf.id),
            Pair(pmAlready, if(already.isNotEmpty()) already.joinToString(",") else "")
        )
    }

    /**
     * 足あとリストの差分を取得するためのパラメータを作成する
     *
     * @param already すでに表示しているリスト部分
     * @return 必要なパラメータ
     */
    fun getDifferenceParams(already: List<Long>) : List<Pair<String, Any>> {
        // For the same input this gives exactly the same pairs as getDefaultParams, so which
        // endpoint answers depends only on the path the caller sends it with.
        return listOf(
            Pair(pmUserId, myApp.mySelf.id),
            Pair(pmAlready, if(already.isNotEmpty()) already.joinToString(",") else "")
        )
    }

    /**
     * プロフィールの閲覧のために消費するためのパラメータを作成する
     *
     * @param target 閲覧対象のユーザID
     * @return 必要なパラメータ
     */
    fun getConsumeParams(target: Long) : List<Pair<String, Any>> {
        // Pairs the caller's ID with the ID of the user whose profile is being viewed, and the
        // target goes out as a Long rather than a joined string.
        return listOf(
            Pair(pmUserId, myApp.mySelf.id),
            Pair(pmTargetId, target)
        )
    }

    /**
     * 与えられたJSONデータから、足あとデータをパースする
     *
     * @param json パース対象のデータ
     * @return パースした足あとデータ
     */
    fun parseFootprint(json: JSONObject) : Triple<ArrayList<Footprint>, ArrayList<Long>, ArrayList<Pair<Long, String>>> {
        // All three result lists start empty, so a response missing any of the arrays gives an
        // empty list in that slot instead of failing.
        val orderList: ArrayList<Pair<Long, String>> = ArrayList()
        val footprintList: ArrayList<Footprint> = ArrayList()
        val illegalList: ArrayList<Long> = ArrayList()
        // Only the array itself is checked for presence. Once it exists, every element must carry
        // all nine keys, because getLong, getString and getInt throw JSONException for a missing
        // key and that aborts the whole parse.
        if(json.has(jbkFootprintList)) {
            val array = json.getJSONArray(jbkFootprintList)
            for(i in 0 until array.length()) {
                 // apply makes the element the receiver, so the unqualified get calls below read
                 // from this element and not from the outer json.
                 array.getJSONObject(i).apply {
                    // The photo arrives as a Base64 string and goes through the application's
                    // base64ToBitmap, and the sex arrives as an integer ID that is mapped through
                    // UserSex.fromId.
                    footprintList.add(
                        Footprint(
                            getLong(jkFootprintId),
                            getString(jkFootprintName),
                            myApp.base64ToBitmap(getString(jkFootprintPhoto)),
                            getString(jkFootprintPref),
                            getString(jkFootprintCity),
                            getInt(jkFootprintAge),
                            UserSex.fromId(getInt(jkFootprintSex)),
                            getString(jkFootprintComment),
                            getString(jkFootprintTime)
                        )
                    )
                 }
            }
        }
        // Each element of this array is a bare user ID read as a long, with no surrounding object.
        if(json.has(jbkIllegalList)) {
            val array = json.getJSONArray(jbkIllegalList)
            for(i in 0 until array.length()) {
                illegalList.add(array.getLong(i))
            }
        }
        // Each order entry is an object holding only an ID and a time, and it is kept as a pair
        // apart from the full footprints.
        if(json.has(jbkOrderList)) {
            val array = json.getJSONArray(jbkOrderList)
            for(i in 0 until array.length()) {
                array.getJSONObject(i).apply {
                    orderList.add(
                        Pair(
                            getLong(jkFootprintId),
                            getString(jkFootprintTime)
                        )
                    )
                }
            }
        }
        // The return order differs from the declaration order: footprints come first, illegal IDs
        // second and order pairs third, so callers must destructure in that order.
        return Triple(footprintList, illegalList, orderList)
    }

    /**
     * 与えられたJSONデータから、足あとリストの差分をパースする
     * 足あとデータは表示位置との組で返す
     *
     * @param json パース対象のデータ
     * @return パースした差分データ
     */
    fun parseDifference(json: JSONObject) : Triple<ArrayList<Pair<Int, Footprint>>, ArrayList<Long>, ArrayList<Pair<Long, String>>> {
        // This has the same three-list shape as parseFootprint, except that each footprint is
        // paired with the position read from its own element; for example, an element whose
        // position is 0 becomes Pair(0, footprint).
        val orderList: ArrayList<Pair<Long, String>> = ArrayList()
        val footprintList: ArrayList<Pair<Int, Footprint>> = ArrayList()
        val illegalList: ArrayList<Long> = ArrayList()
        if(json.has(jbkFootprintList)) {
            val array = json.getJSONArray(jbkFootprintList)
            for(i in 0 until array.length()) {
                // The position is read through the same apply receiver as the footprint fields, so
                // an element without it throws just like one missing any other key.
                array.getJSONObject(i).apply {
                    footprintList.add(
                        Pair(
                            getInt(jkPosition),
                            Footprint(
                                getLong(jkFootprintId),
                                getString(jkFootprintName),
                                myApp.base64ToBitmap(getString(jkFootprintPhoto)),
                                getString(jkFootprintPref),
                                getString(jkFootprintCity),
                                getInt(jkFootprintAge),
                                UserSex.fromId(getInt(jkFootprintSex)),
                                getString(jkFootprintComment),
                                getString(jkFootprintTime)
                            )
                        )
                    )
                }
            }
        }
        if(json.has(jbkIllegalList)) {
            val array = json.getJSONArray(jbkIllegalList)
            for(i in 0 until array.length()) {
                illegalList.add(array.getLong(i))
            }
        }
        if(json.has(jbkOrderList)) {
            val array = json.getJSONArray(jbkOrderList)
            for(i in 0 until array.length()) {
                array.getJSONObject(i).apply {
                    orderList.add(
                        Pair(
                            getLong(jkFootprintId),
                            getString(jkFootprintTime)
                        )
                    )
                }
            }
        }
        // The slots come in the same order as in parseFootprint: positioned footprints, then
        // illegal IDs, then order pairs.
        return Triple(footprintList, illegalList, orderList)
    }
}
