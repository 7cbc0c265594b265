/*
 * Builds the request parameters for the message endpoints and turns their JSON replies into app
 * objects. Each params builder adds the current user's id from myApp.mySelf, and the caller pairs
 * it with the matching public path constant. The reply to the default and image-excluding paths
 * goes to parseMessage, which yields the partner's name and photo plus a list of Message entities.
 * The image paths return a single Base64 image, which parseLogImage or parseBrowseImage decodes. A
 * send reply gives two flags read by parseSend.
 */
package net.garvilin.app.ontime.model.net

import android.graphics.Bitmap
import net.garvilin.app.ontime.AppCommon
import net.garvilin.app.ontime.enumerate.MessageKind
import net.garvilin.app.ontime.model.entity.Message
import org.json.JSONObject

class MessageClient(application: AppCommon) : ApiClientBase(application) {

    val pathDefault = "/message"
    val pathDefaultExcludeImage = "/message/defaultExcludeImage"
    val pathLogImage = "/message/logImage"
    val pathBrowseImage = "/message/browseImage"
    val pathSend = "/message/send"
    val pathUnmask = "/message/unmask"
    val pathConsume = "/browseProfile/consume"

    private val jkTargetName = "target_name"
    private val jkTargetPhoto = "target_photo"
    private val jbkMsgList = "msg_list"
    private val jkMsgId = "msg_id"
    private val jkMsgIsMine = "is_mine"
    private val jkMsgIsText = "is_text"
    private val jkMsgIsUnread = "is_unread"
    private val jkMsgIsBrowsable = "is_browsable"
    private val jkMsgIsDeleted = "is_deleted"
    private val jkMsgIsDelayLoad = "is_delay_load"
    private val jkMsgTime = "msg_time"
    private val jkMsgData = "msg_data"
    private val pmMsgId = "msg_id"
    private val pmLoadedImage = "msg_loaded_image"
    private val jkImageLog = "image_log"
    private val jkImageOrigin = "image_origin"
    private val pmMsgKind = "msg_kind"
    private val pmSendData = "send_data"

    fun getDefaultParams(target: Long): List<Pair<String, Any>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmTargetId to target
    )

    /**
     * Already-loaded image ids are joined with commas, so [3, 7] is sent as "3,7". An empty list
     * still sends the key, with an empty value rather than leaving it out.
     */
    fun getDefaultExcludeImageParams(target: Long, loaded:List<Long>): List<Pair<String, Any>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmTargetId to target,
        pmLoadedImage to if (loaded.isNotEmpty()) loaded.joinToString(",") else ""
    )

    fun getLogImageParams(msgId: Long): List<Pair<String, Any>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmMsgId to msgId
    )

    fun getBrowseImageParams(msgId: Long): List<Pair<String, Any>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmMsgId to msgId
    )

    fun getSendParams(target: Long, kind: MessageKind, data: String): List<Pair<String, Any>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmTargetId to target,
        pmMsgKind to kind.id,
        pmSendData to data
    )

    fun getUnmaskParams(target: Long, msgId: Long): List<Pair<String, Any>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmTargetId to target,
        pmMsgId to msgId
    )

    fun getConsumeParams(target: Long): List<Pair<String, Any>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmTargetId to target
    )

    /**
     * Both target_name and target_photo are required, and getString throws JSONException if either
     * is missing. When msg_list is absent the method still succeeds and returns an empty list. The
     * photo can be null because base64ToBitmap returns a nullable Bitmap.
     */
    fun parseMessage(json: JSONObject): Triple<String, Bitmap?, ArrayList<Message>> {
        // 相手の情報と、メッセージリスト取得
        val name: String = json.getString(jkTargetName)
        val photo : Bitmap? = myApp.base64ToBitmap(json.getString(jkTargetPhoto))
        val list: ArrayList<Message> = ArrayList()

        if (json.has(jbkMsgList)) {
            // メッセージリスト展開
            val msgArray = json.getJSONArray(jbkMsgList)
            for (i in 0 until msgArray.length()) {
                val jsonMsg = msgArray.getJSONObject(i)
                // Every field of an entry is read with a throwing getter, so one entry missing a
                // key aborts the whole parse and no partial list is returned.
                val id: Long = jsonMsg.getLong(jkMsgId)
                val isMine: Boolean = jsonMsg.getBoolean(jkMsgIsMine)
                val isText: Boolean = jsonMsg.getBoolean(jkMsgIsText)
                val isUnread: Boolean = jsonMsg.getBoolean(jkMsgIsUnread)
                val isBrowsable: Boolean = jsonMsg.getBoolean(jkMsgIsBrowsable)
                val isDeleted: Boolean = jsonMsg.getBoolean(jkMsgIsDeleted)
                val isDelayLoad: Boolean = jsonMsg.getBoolean(jkMsgIsDelayLoad)
                val time: String = jsonMsg.getString(jkMsgTime)
                // A text message keeps its string in the first slot and null in the second. An
                // image message has null text and the decoded bitmap in the second slot, so
                // callers choose the slot by isText.
                val body: Pair<String?, Bitmap?> = if (isText) {
                    Pair(jsonMsg.getString(jkMsgData), null)
                } else {
                    // 空の画像データは null として扱う
                    val msg = jsonMsg.getString(jkMsgData)
                    Pair(null, if (msg.isBlank()) null else myApp.base64ToBitmap(msg))
                }
                val message =
                    Message(id, isMine, isText, isUnread, isBrowsable, isDeleted, isDelayLoad, time, body)
                list.add(message)
            }
        }
        return Triple(name, photo, list)
    }

    /**
     * Decodes the image under image_log; the result is null when base64ToBitmap gives null, and a
     * missing key throws.
     */
    fun parseLogImage(json: JSONObject): Bitmap? = myApp.base64ToBitmap(json.getString(jkImageLog))

    /**
     * Same decoding as parseLogImage, but it reads the image_origin key from the browse reply.
     */
    fun parseBrowseImage(json: JSONObject): Bitmap? = myApp.base64ToBitmap(json.getString(jkImageOrigin))

    /**
     * Both flags are required booleans, read through key names inherited from ApiClientBase. The
     * first comes from jkPointShort and the second from jkUseTicket.
     */
    fun parseSend(json: JSONObject) = Pair(json.getBoolean(jkPointShort), json.getBoolean(jkUseTicket))

}
