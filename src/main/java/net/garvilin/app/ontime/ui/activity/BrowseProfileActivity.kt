/*
 * Shows another user's profile fetched from the server and lets the viewer open a chat, add or
 * remove a bookmark or favorite, and open block and report settings. onCreate posts the load
 * request, and its callback stores the parsed BrowseProfile and fills the header, photo, button
 * labels and row list through createProfile. Bookmark and favorite clicks first open a
 * ConfirmDialog and remember the pressed button in buttonId; onPositiveClicked reads that id to
 * pick the request, and then it or onNegativeClicked resets it to 0. Both child activities report
 * back through callbackResultFor, which passes a block result on to this activity's caller.
 */
package net.garvilin.app.ontime.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.getMyApp
import net.garvilin.app.ontime.model.entity.BrowseProfile
import net.garvilin.app.ontime.model.entity.ConfirmDialogData
import net.garvilin.app.ontime.model.entity.GeneralDialogData
import net.garvilin.app.ontime.model.net.BrowseProfileClient
import net.garvilin.app.ontime.showToast
import net.garvilin.app.ontime.ui.base.ActivityBase
import net.garvilin.app.ontime.ui.fragment.ConfirmDialog
import net.garvilin.app.ontime.ui.fragment.GeneralDialog
import net.garvilin.app.ontime.ui.util.BrowseAppealAdapter
import net.garvilin.app.ontime.ui.view.NoScrollListView

class BrowseProfileActivity : ActivityBase(), ConfirmDialog.DialogCallbackListener {

    private val client: BrowseProfileClient
        get() = clientBase as BrowseProfileClient

    /**
     * Error texts passed to isResponseNormal and showServerError, one per request kind, so each
     * failure names the operation that failed.
     */
    private val loadError = "プロフィールを取得できません"
    private val favoriteError = "推しを操作できません"
    private val bookmarkError = "お気に入りを操作できません"

    /**
     * Id of the button whose confirm dialog is open; 0 means none pending. Both dialogs share one
     * listener, so this is the only record of which action the positive button confirms.
     */
    private var buttonId = 0

    private val tvHeader : TextView by lazy{ findViewById(R.id.tvHeaderBwPf) }
    private val ibBack : ImageButton by lazy {
        findViewById(R.id.ibBackBwPf) }
    private val ivPhoto : ImageView by lazy{ findViewById(R.id.ivPhotoBwPf) }
    private val btTalk : Button by lazy { findViewById(R.id.btTalkBwPf) }
    private val btBookmark : Button by lazy { findViewById(R.id.btBookmarkBwPf) }
    private val btFavorite : Button by lazy { findViewById(R.id.btFavoriteBwPf) }
    private val nslvAppeal : NoScrollListView by lazy{
        findViewById(R.id.nslvAppealBwPf) }
    private val tvComment : TextView by lazy { findViewById(R.id.tvCommentBwPf) }
    private val btBlock : Button by lazy { findViewById(R.id.btBlockBwPf) }
    private val btSnitch : Button by lazy { findViewById(R.id.btSnitchBwPf) }

    /**
     * Both launchers route to callbackResultFor, so a block made from settings or from a chat
     * closes this screen the same way.
     */
    private val resultSetting = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){ res ->
        callbackResultFor(res!!)
    }
    private val resultMessage = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){ res ->
        callbackResultFor(res!!)
    }

    /**
     * Created in onCreate before any request is sent, so createProfile can always fill it.
     */
    private lateinit var adapter : BrowseAppealAdapter

    var photo : Bitmap? = null
    /**
     * Stays null until the load request succeeds and the response passes isResponseNormal; every
     * click handler and display helper checks it first.
     */
    private var profile : BrowseProfile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browse_profile)

        clientBase = BrowseProfileClient(getMyApp())
        ibBack.setOnClickListener(this)
        btTalk.setOnClickListener(this)
        btBookmark.setOnClickListener(this)
        btFavorite.setOnClickListener(this)
        btBlock.setOnClickListener(this)
        btSnitch.setOnClickListener(this)

        // onResume has not run yet, so topActivity still holds what was stored before this
        // activity opened; when that is a MessageActivity the talk button starts disabled.
        btTalk.isEnabled = getMyApp().topActivity !is MessageActivity

        adapter = BrowseAppealAdapter(this, ArrayList())
        nslvAppeal.adapter = adapter

        // Offline, no request is sent and profile stays null, so the buttons do nothing; onResume
        // shows the offline notice instead.
        if(!isOffline()) {
            showLoading()
            client.pathDefault.httpPost(client.getDefaultParams(targetId))
                .responseJson { _, _, res ->
                    when (res) {
                        is Result.Success -> {
                            val json = res.value.obj()
                            // A response that is not normal closes the screen, while a transport
                            // failure only shows the server error and leaves an empty screen with
                            // profile still null.
                            if (isResponseNormal(json, loadError)) {
                                profile = client.parseBrowseProfile(json)
                                createProfile()
                            } else
                                finish()
                        }
                        is Result.Failure -> showServerError(loadError)
                    }
                    // Runs after both branches, so the loading indicator is closed whether the
                    // load succeeded or failed.
                    loading.dismiss()
                }
        }
    }

    override fun onResume() {
        super.onResume()
        getMyApp().topActivity = this

        if(isOffline())
            showOffline()
    }

    override fun onClick(v: View?) {
        // Every click, back included, is ignored until a profile has loaded.
        if(v != null && profile != null) {
            buttonId = v.id
            when (buttonId) {
                R.id.ibBackBwPf -> { finish()
                    overridePendingTransition(
                        R.anim.activity_fix, R.anim.activity_slideout_to_right) }

                R.id.btTalkBwPf ->{ val intent =
                    Intent(this, MessageActivity::class.java)
                    intent.putExtra(getString(R.string.intent_target_id), profile!!.id)
                    resultMessage.launch(intent)
                    overridePendingTransition(
                        R.anim.activity_slidein_from_right, R.anim.activity_fix) }

                R.id.btBookmarkBwPf -> {
                    // The dialog wording follows the current state: an existing bookmark asks to
                    // remove it, otherwise asks to add it.
                    val info = if (profile!!.isBookmark)
                        Pair("お気に入りを解除します", "お気に入りを解除してもよろしいですか？")
                    else
                        Pair("お気に入りに追加します", "お気に入りに追加してもよろしいですか？")
                    val data = ConfirmDialogData(info.first, info.second, R.color.text_general,
                        getString(R.string.dlg_btn_ok), getString(R.string.dlg_btn_cancel))
                    val dialog = ConfirmDialog()
                    dialog.setDialogParams(data)
                    dialog.isCancelable = false
                    dialog.setMyListener(this)
                    // Both confirm dialogs use the same tag; buttonId, not the dialog, tells
                    // onPositiveClicked which action to run.
                    dialog.show(supportFragmentManager, getString(R.string.dlg_tag_confirm))
                }

                R.id.btFavoriteBwPf -> {
                    val info = if (profile!!.isFavorite)
                        Pair("推しを解除します", "推しを解除してもよろしいですか？")
                    else
                        Pair("推しを送信します", "推しを送信してもよろしいですか？")
                    val data = ConfirmDialogData(info.first, info.second, R.color.text_general,
                        getString(R.string.dlg_btn_ok), getString(R.string.dlg_btn_cancel))
                    val dialog = ConfirmDialog()
                    dialog.setDialogParams(data)
                    dialog.isCancelable = false
                    dialog.setMyListener(this)
                    dialog.show(supportFragmentManager, getString(R.string.dlg_tag_confirm))
                }

                // Block and report open the same settings screen, which gets the target id and
                // name; its result comes back through callbackResultFor.
                R.id.btBlockBwPf,
                R.id.btSnitchBwPf -> { val intent =
                    Intent(this, PersonalSettingActivity::class.java)
                    intent.putExtra(getString(R.string.intent_target_id), profile!!.id)
                    intent.putExtra(getString(R.string.intent_target_name), profile!!.name)
                    resultSetting.launch(intent)
                    overridePendingTransition(
                        R.anim.activity_slidein_from_right, R.anim.activity_fix) }
                else -> super.onClick(v)
            }
        }
    }

    override fun onPositiveClicked() {
        // Going offline while the dialog was open drops the pending action and clears buttonId.
        if(isOffline()) {
            showOffline()
            buttonId = 0
            return
        }

        if(profile != null) {
            when (buttonId) {
                R.id.btBookmarkBwPf -> {
                    showLoading()
                    (if (profile!!.isBookmark) client.pathReleaseBookmark
                    else client.pathAddBookmark)
                        .httpPost(client.getBookmarkParams(profile!!.id))
                        .responseJson { _, _, res ->
                            when (res) {
                                is Result.Success -> {
                                    val json = res.value.obj()
                                    if (isResponseNormal(json, bookmarkError)) {
                                        // The local flag flips only after the server confirms,
                                        // then the button label and toast follow the new value.
                                        profile!!.isBookmark = !profile!!.isBookmark
                                        optimizeBookmarkShow()
                                        showToast(
                                            if (profile!!.isBookmark) "追加しました"
                                            else "解除しました"
                                        )
                                    }
                                }
                                is Result.Failure -> showServerError(bookmarkError)
                            }
                            loading.dismiss()
                        }
                }

                R.id.btFavoriteBwPf -> {
                    showLoading()
                    (if (profile!!.isFavorite) client.pathReleaseFavorite
                    else client.pathAddFavorite)
                        .httpPost(client.getFavoriteParams(profile!!.id))
                        .responseJson { _, _, res ->
                            when (res) {
                                is Result.Success -> {
                                    val json = res.value.obj()
                                    if (isResponseNormal(json, favoriteError)) {
                                        // Flipped first so the branch below can treat a now-true
                                        // value as an add; the add case may flip it back.
                                        profile!!.isFavorite = !profile!!.isFavorite

                                        if (profile!!.isFavorite) {
                                            // Read only on adds. The first value decides whether
                                            // the flip is undone and the purchase dialog shown;
                                            // the second picks the toast. Example: isFavorite
                                            // false, add succeeds, flag becomes true, parse gives
                                            // (true, x), flag returns to false and the label still
                                            // reads add.
                                            val pair = client.parseAddFavorite(json)
                                            if (pair.first) {
                                                // not enough coins: revert the toggle and offer a purchase
                                                profile!!.isFavorite = !profile!!.isFavorite
                                                val data = GeneralDialogData(
                                                    getString(R.string.dlg_header_point_short),
                                                    "推し送信に必要なコインが不足しています",
                                                    R.color.text_caution,
                                                    getString(R.string.dlg_btn_ok))
                                                showGeneralDialog(data, false,
                                                    object : GeneralDialog.DialogCallbackListener {
                                                        override fun onPositiveClicked() {
                                                            showPurchase()
                                                        }
                                                    })
                                            } else
                                                showToast(
                                                    if (pair.second) "無料チケットを使用して推しを送信しました"
                                                    else "推しを送信しました"
                                                )
                                        }
                                        else
                                            showToast("解除しました")

                                        // Runs in every normal-response branch, including the
                                        // undone add, so the label always matches the final flag.
                                        optimizeFavoriteShow()
                                    }
                                }

                                is Result.Failure -> showServerError(favoriteError)
                            }

                            loading.dismiss()
                        }
                }
            }

            // Cleared as soon as the request is sent; the response callbacks do not read buttonId,
            // so clearing it early changes nothing for them.
            buttonId = 0
        }
    }

    override fun onNegativeClicked() {
        buttonId = 0
    }

    /**
     * Sets the favorite button label from the flag, as a release label when favorited and an add
     * label otherwise; with no profile it does nothing.
     */
    private fun optimizeFavoriteShow(){
        if(profile != null)
            btFavorite.text = if(profile!!.isFavorite)
                getString(R.string.label_release_favorite_browse_profile)
            else
                getString(R.string.label_add_favorite_browse_profile)
    }

    /**
     * Same rule as optimizeFavoriteShow, applied to the bookmark button and flag.
     */
    private fun optimizeBookmarkShow(){
        if(profile != null)
            btBookmark.text = if(profile!!.isBookmark)
                getString(R.string.label_release_bookmark_browse_profile)
            else
                getString(R.string.label_add_bookmark_browse_profile)
    }

    private fun createProfile(){
        if(profile != null) {
            tvHeader.text = profile!!.name

            // Keeps the unrounded bitmap in the public photo field; only the image view gets the
            // copy rounded with radius 8.
            photo = profile!!.photo
            ivPhoto.setImageBitmap(getMyApp()
                .roundBitmap(profile!!.photo, 8f))

            optimizeFavoriteShow()
            optimizeBookmarkShow()
            tvComment.text = profile!!.comment

            // The city is appended only when the viewer's own cityDisplay setting is on: pref "A"
            // and city "B" give "AB" with it on and "A" with it off, with no separator.
            val address = "${profile!!.pref}${if (getMyApp()
                    .mySelf.cityDisplay) profile!!.city else ""}"
            val age = "${profile!!.age}歳"

            // Four fixed rows come first, each a label paired with a value for the adapter.
            val rows = arrayListOf(
                Pair("ニックネーム", profile!!.name),
                Pair("年齢", age),
                Pair("性別", profile!!.sex.text),
                Pair("地域", address)
            )
            // Each appeal entry is a triple; only entries whose first value is true are kept, each
            // as a row of its second and third values after the fixed rows.
            rows.addAll(profile!!.appeal.filter { it.first }.map { Pair(it.second, it.third) })

            // The list is cleared before adding, so a repeated call replaces the rows instead of
            // appending to them.
            adapter.myList.clear()
            adapter.myList.addAll(rows)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Acts only on RESULT_OK with data whose block flag is true; any other result leaves this
     * screen open.
     */
    private fun callbackResultFor(result : ActivityResult){
        if(result.resultCode == Activity.RESULT_OK){
            if(result.data != null){
                val isBlock = result.data!!.getBooleanExtra(getString(R.string.intent_is_block), false)
                if(isBlock){
                    val intent = Intent()
                    // Passes the block flag to this activity's own caller before finishing, so a
                    // block set two screens deep closes this profile too.
                    intent.putExtra(getString(R.string.intent_is_block), isBlock)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                    overridePendingTransition(
                        R.anim.activity_fix, R.anim.activity_slideout_to_right)
                }
            }
        }
    }

}
