/*
 * Shows the message thread with one target user, whose id is read from the intent in onCreate. The
 * first load fetches the whole thread. Later reloads (pull to refresh, or after handleCharge
 * accepts a send or unmask) ask the server to leave out images already held, then copy those
 * images back into the new Message objects. Delay-load images are fetched one by one in
 * loadLogImage and patched into their own Message. The adapter renders through bindRow over the
 * shared `list`. Sending, unmasking and opening the profile each make their own request; send and
 * unmask go through handleCharge for the coin and ticket outcomes.
 */
package net.garvilin.app.ontime.ui.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import kotlin.math.min
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.enumerate.MessageKind
import net.garvilin.app.ontime.getMyApp
import net.garvilin.app.ontime.model.entity.GeneralDialogData
import net.garvilin.app.ontime.model.entity.Message
import net.garvilin.app.ontime.model.net.MessageClient
import net.garvilin.app.ontime.showToast
import net.garvilin.app.ontime.ui.base.ActivityBase
import net.garvilin.app.ontime.ui.fragment.GeneralDialog
import net.garvilin.app.ontime.ui.view.CircleImageView
import org.json.JSONObject

/**
 * 相手とのメッセージ / テキストと写真の送信、伏せた画像の解除、画像の拡大、相手のプロフィールへ
 */
class MessageActivity : ActivityBase(), AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private val loadError = "メッセージを取得できません"
    private val sendError = "メッセージを送信できません"
    private val consumeError = "プロフィールを開けません"
    /**
     * Upper bound in pixels on the width of a sent photo; narrower photos keep their width.
     */
    private val imageWidth = 1000

    private val tvHeader by lazy { findViewById<TextView>(R.id.tvHeaderMsg) }
    private val ibBack by lazy { findViewById<ImageButton>(R.id.ibBackMsg) }
    private val civTarget by lazy { findViewById<CircleImageView>(R.id.civTargetMsg) }
    private val srReload by lazy { findViewById<SwipeRefreshLayout>(R.id.srReloadMsg) }
    private val lvBody by lazy { findViewById<ListView>(R.id.lvBodyMsg) }
    private val tvEmpty by lazy { findViewById<TextView>(R.id.tvEmptyMsg) }
    private val etText by lazy { findViewById<EditText>(R.id.etTextMsg) }
    private val ibSend by lazy { findViewById<ImageButton>(R.id.ibSendMsg) }
    private val ibImage by lazy { findViewById<ImageButton>(R.id.ibImageMsg) }

    /**
     * This cast is valid only after onCreate has replaced the plain client.
     */
    private val client get() = clientBase as MessageClient

    /**
     * The user on the other side; the splash reads it to open a thread only once.
     */
    var target = 0L

    /**
     * Shared with the adapter; load refills it in place.
     */
    private val list = ArrayList<Message>()
    /**
     * Assigned in onCreate before the first load, since load and loadLogImage both notify it.
     */
    private lateinit var adapter: ArrayAdapter<Message>

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity starts. A null uri (the picker was cancelled) sends nothing.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { sendImage(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        clientBase = MessageClient(getMyApp())
        // Falls back to 0 when the intent carries no target.
        target = targetId
        listOf(ibBack, civTarget, ibSend, ibImage).forEach { it.setOnClickListener(this) }
        srReload.setOnRefreshListener(this)
        adapter = object : ArrayAdapter<Message>(this, R.layout.row_message, list) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                bindRow(convertView ?: LayoutInflater.from(context).inflate(R.layout.row_message, parent, false), list[position])
        }
        lvBody.adapter = adapter
        lvBody.onItemClickListener = this
        // The first load is the full thread, with nothing held yet.
        load(false)
    }

    override fun onResume() {
        super.onResume()
        getMyApp().topActivity = this
        // Resume only redirects to the offline screen; it does not reload the thread.
        if (isOffline()) showOffline()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Blank or whitespace-only text is not sent; the field is cleared only after the
            // server accepts it.
            R.id.ibSendMsg -> etText.text.toString().takeIf { it.isNotBlank() }?.let { send(MessageKind.TEXT, it) }
            R.id.ibImageMsg -> pickImage.launch("image/*")
            R.id.civTargetMsg -> openProfile()
            else -> super.onClick(v)
        }
    }

    override fun onRefresh() {
        load(true)
    }

    // a target's masked image is unmasked, a browsable one opens full size
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Text and deleted messages ignore taps. A browsable image opens full size by message id.
        // A target's non-browsable image asks the server to unmask it. The user's own
        // non-browsable image does nothing.
        val message = list[position]
        if (message.isText || message.isDeleted) return
        if (message.isBrowsable) {
            startActivity(Intent(this, BrowseImageActivity::class.java).putExtra(getString(R.string.intent_msg_id), message.id))
        } else if (!message.isMine) {
            if (isOffline()) { showOffline(); return }
            showLoading()
            // On acceptance, handleCharge reloads the thread, so the unmasked image arrives
            // through that reload.
            client.pathUnmask.httpPost(client.getUnmaskParams(target, message.id)).responseJson { _, _, result ->
                handleCharge(result, sendError, "画像")
                loading.dismiss()
            }
        }
    }

    /**
     * The whole thread, or on reload the thread without the images already held, which are kept. A
     * masked image is not held: its placeholder is asked for again, and once unmasked, the image.
     */
    private fun load(reload: Boolean) {
        // The pull-to-refresh indicator is stopped here too, or it would keep spinning while
        // offline.
        if (isOffline()) { srReload.isRefreshing = false; showOffline(); return }
        // Only messages with a bitmap that are browsable are held, keyed by id. For example, if
        // ids 5 and 7 hold images and 9 is masked, held has keys 5 and 7.
        val held = list.filter { it.body.second != null && it.isBrowsable }.associateBy { it.id }
        // A reload sends the held ids so the server omits those images; the first load asks for
        // everything.
        val request = if (reload) client.pathDefaultExcludeImage.httpPost(client.getDefaultExcludeImageParams(target, held.keys.toList()))
            else client.pathDefault.httpPost(client.getDefaultParams(target))
        request.responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val json = result.value.obj()
                    if (isResponseNormal(json, loadError)) {
                        val (name, photo, messages) = client.parseMessage(json)
                        tvHeader.text = name
                        civTarget.setImageBitmap(photo)
                        // A held body is copied back only when the new message arrived without a
                        // bitmap and is not text; for example, message 5 returns image-less and
                        // regains its earlier image.
                        messages.forEach { m -> held[m.id]?.takeIf { m.body.second == null && !m.isText }?.let { m.body = it.body } }
                        // The list is refilled in place so the adapter, which wraps this list,
                        // sees the new thread.
                        list.clear()
                        list.addAll(messages)
                        adapter.notifyDataSetChanged()
                        tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                        // Each delay-load message still missing its image gets its own request.
                        // Replies may arrive in any order, and each patches the Message object now
                        // in the list.
                        messages.filter { it.isDelayLoad && it.body.second == null }.forEach { loadLogImage(it) }
                    }
                }
                is Result.Failure -> showServerError(loadError)
            }
            // Reached in every outcome, ending any pull-to-refresh indicator.
            srReload.isRefreshing = false
        }
    }

    private fun loadLogImage(message: Message) {
        client.pathLogImage.httpPost(client.getLogImageParams(message.id)).responseJson { _, _, result ->
            if (result is Result.Success && isResponseNormal(result.value.obj(), loadError)) {
                // An image-only body: no text part, just the parsed bitmap.
                message.body = Pair(null, client.parseLogImage(result.value.obj()))
                message.isDelayLoad = false
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun send(kind: MessageKind, data: String) {
        if (isOffline()) { showOffline(); return }
        showLoading()
        client.pathSend.httpPost(client.getSendParams(target, kind, data)).responseJson { _, _, result ->
            if (handleCharge(result, sendError, "メッセージ") && kind == MessageKind.TEXT) etText.text.clear()
            loading.dismiss()
        }
    }

    // the picked photo, turned by its Exif, resized and sent as base64
    private fun sendImage(uri: Uri) {
        val app = getMyApp()
        // Returns without sending when the stream cannot be opened or the data does not decode to
        // a bitmap.
        val source = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
        // The width is capped at imageWidth: a 3000-pixel photo becomes 1000, an 800-pixel one
        // stays 800. The rotation comes from the photo's Exif.
        val resized = app.resizeBitmap(source, min(source.width, imageWidth), app.getImageRotateDegree(uri))
        // Nothing is sent if the bitmap cannot be encoded.
        app.bitmapToBase64(resized)?.let { send(MessageKind.IMAGE, it) }
    }

    /**
     * Coins short: the dialog, then the purchase screen; a free ticket used: a toast. True when the
     * server took the request; the thread is then reloaded.
     */
    private fun handleCharge(result: Result<FuelJson, FuelError>, error: String, what: String): Boolean {
        // A transport failure shows the error toast and counts as not taken.
        val json: JSONObject = when (result) {
            is Result.Success -> result.value.obj()
            is Result.Failure -> { showServerError(error); return false }
        }
        // An abnormal response is reported by isResponseNormal and counts as not taken.
        if (!isResponseNormal(json, error)) return false
        val (pointShort, useTicket) = client.parseSend(json)
        // Coins short: the dialog cannot be dismissed by cancelling, and its OK opens the purchase
        // screen. Returning false skips the reload and keeps the typed text.
        if (pointShort) {
            showGeneralDialog(GeneralDialogData(getString(R.string.dlg_header_point_short), "${what}に必要なコインが不足しています",
                R.color.text_caution, getString(R.string.dlg_btn_ok)), false,
                object : GeneralDialog.DialogCallbackListener {
                    override fun onPositiveClicked() {
                        showPurchase()
                    }
                })
            return false
        }
        if (useTicket) showToast("無料チケットを使用しました")
        // The reload runs only after the server has taken the request, so sent or unmasked content
        // appears.
        load(true)
        return true
    }

    private fun openProfile() {
        if (isOffline()) { showOffline(); return }
        // The profile screen opens only after this consume request returns a normal response.
        client.pathConsume.httpPost(client.getConsumeParams(target)).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> if (isResponseNormal(result.value.obj(), consumeError)) {
                    startActivity(Intent(this, BrowseProfileActivity::class.java).putExtra(getString(R.string.intent_target_id), target))
                    overridePendingTransition(R.anim.activity_slidein_from_right, R.anim.activity_fix)
                }
                is Result.Failure -> showServerError(consumeError)
            }
        }
    }

    /**
     * Each row holds both a "mine" and a "target" container, and only the one matching the sender
     * is shown.
     */
    private fun bindRow(row: View, message: Message): View {
        val mine = row.findViewById<View>(R.id.clMineContainerMsg)
        val theirs = row.findViewById<View>(R.id.clTargetContainerMsg)
        mine.visibility = if (message.isMine) View.VISIBLE else View.GONE
        theirs.visibility = if (message.isMine) View.GONE else View.VISIBLE
        // Picks the view ids inside the visible container so only that side is written.
        val (text, image, time) = if (message.isMine) Triple(R.id.tvMineTextMsg, R.id.ivMinePhotoMsg, R.id.tvMineTimeMsg)
            else Triple(R.id.tvTargetTextMsg, R.id.ivTargetPhotoMsg, R.id.tvTargetTimeMsg)
        row.findViewById<TextView>(text).apply {
            // Text messages show the text view; the others show the image view. Both views are
            // still given the body's parts.
            visibility = if (message.isText) View.VISIBLE else View.GONE
            this.text = message.body.first
        }
        row.findViewById<ImageView>(image).apply {
            visibility = if (message.isText) View.GONE else View.VISIBLE
            // A null bitmap clears the image, so a recycled row does not show an old picture while
            // a delayed or masked image is pending.
            setImageBitmap(message.body.second)
        }
        row.findViewById<TextView>(time).text = message.time
        // The read label appears only on the user's own messages that are no longer unread. It is
        // set on every bind, so recycled rows do not keep it.
        row.findViewById<TextView>(R.id.tvMineReadMsg).visibility = if (message.isMine && !message.isUnread) View.VISIBLE else View.GONE
        return row
    }
}
