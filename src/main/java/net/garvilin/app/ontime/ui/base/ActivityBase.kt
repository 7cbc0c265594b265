/*
 * Base for every screen. It holds the API client, which each screen may replace after
 * super.onCreate, and the current loading dialog. It also gives helpers for the offline redirect,
 * error toasts, general dialogs and server-provided HTML pages. onClick closes the screen for any
 * view whose resource entry name starts with ibBack and logs every other view, so subclasses pass
 * their unhandled clicks to super. Keyboard hiding follows the view ids in arrKeyboards through
 * both onTouch and onFocusChange.
 */
package net.garvilin.app.ontime.ui.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import net.garvilin.app.ontime.MyLog
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.getMyApp
import net.garvilin.app.ontime.model.entity.GeneralDialogData
import net.garvilin.app.ontime.model.net.ApiClientBase
import net.garvilin.app.ontime.model.net.PageClient
import net.garvilin.app.ontime.showToast
import net.garvilin.app.ontime.ui.activity.OfflineActivity
import net.garvilin.app.ontime.ui.activity.PurchaseActivity
import net.garvilin.app.ontime.ui.fragment.GeneralDialog
import net.garvilin.app.ontime.ui.fragment.LoadingDialog
import org.json.JSONObject

/**
 * 各画面の基底クラス / 通信の確認、ダイアログ、キーボード制御、戻るボタン
 */
open class ActivityBase : AppCompatActivity(), View.OnClickListener, View.OnTouchListener, View.OnFocusChangeListener {

    /**
     * A plain client until the screen sets its own.
     */
    lateinit var clientBase: ApiClientBase

    /**
     * Set by showLoading, which replaces it with a new dialog each time; request callbacks dismiss
     * whichever dialog was shown last.
     */
    lateinit var loading: LoadingDialog

    /**
     * Views whose keyboard is hidden when the user touches outside them or they lose focus.
     */
    val arrKeyboards = ArrayList<Int>()

    /**
     * Returns 0 when the intent has no target extra.
     */
    val targetId: Long get() = intent.getLongExtra(getString(R.string.intent_target_id), 0L)
    /**
     * Returns an empty string when the intent has no name extra.
     */
    val targetName: String get() = intent.getStringExtra(getString(R.string.intent_target_name)) ?: ""

    val htmlMimeType = "text/html"
    val htmlEncoding = "utf-8"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subclasses call super first and may then assign their own client.
        clientBase = ApiClientBase(getMyApp())
    }

    /**
     * Asks whichever client is currently set.
     */
    fun isOffline(): Boolean = !clientBase.isOnline(this)

    fun showOffline() {
        // This screen is neither finished nor animated, so it stays beneath the offline screen.
        startActivity(Intent(this, OfflineActivity::class.java))
    }

    fun showLoading() {
        // Every loading dialog uses the same fragment tag.
        loading = LoadingDialog().also { it.show(supportFragmentManager, getString(R.string.dlg_tag_progress)) }
    }

    /**
     * Whether the JSON counts as normal, and how msg is reported otherwise, is decided by the
     * client's checkResponse; msg defaults to a generic external error.
     */
    fun isResponseNormal(json: JSONObject, msg: String = getString(R.string.external_error)): Boolean =
        clientBase.checkResponse(json, msg)

    fun showServerError(msg: String = "") {
        // The generic connection text is followed by the screen's own message, for example the
        // connection error plus loadError.
        showToast(getString(R.string.connection_error) + msg)
    }

    /**
     * By default the dialog can be cancelled and has no callback.
     */
    fun showGeneralDialog(data: GeneralDialogData, cancelable: Boolean = true, listener: GeneralDialog.DialogCallbackListener? = null) {
        GeneralDialog().apply {
            setDialogParams(data)
            isCancelable = cancelable
            myListener = listener
        }.show(supportFragmentManager, getString(R.string.dlg_tag_general))
    }

    /**
     * Shows the page_code of a PageClient path in the WebView.
     */
    fun loadPage(client: PageClient, path: String, webView: WebView, error: String) {
        // Offline: the offline screen opens and no request is sent.
        if (isOffline()) { showOffline(); return }
        showLoading()
        path.httpPost(client.getPageParams()).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val json = result.value.obj()
                    if (isResponseNormal(json, error)) {
                        // A null page code leaves the WebView unchanged.
                        client.parsePageCode(json)?.let { webView.loadDataWithBaseURL(null, it, htmlMimeType, htmlEncoding, null) }
                    }
                }
                is Result.Failure -> showServerError(error)
            }
            loading.dismiss()
        }
    }

    fun showPurchase() {
        startActivity(Intent(this, PurchaseActivity::class.java))
        overridePendingTransition(R.anim.activity_slidein_from_right, R.anim.activity_fix)
    }

    // back buttons (ibBack…) close the screen
    override fun onClick(v: View?) {
        // The NO_ID check comes first because getResourceEntryName throws for an id with no
        // resource. For example, ibBackInfo closes the screen, while ibSendMsg reaching here is
        // only logged.
        if (v != null && v.id != View.NO_ID && resources.getResourceEntryName(v.id).startsWith("ibBack")) {
            finish()
            overridePendingTransition(R.anim.activity_fix, R.anim.activity_slideout_to_right)
        } else {
            unknownComponent()
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Only a focused view whose id is registered loses its keyboard. Returning false lets the
        // touch carry on to its normal handling.
        currentFocus?.let { if (it.id in arrKeyboards) hideKeyboard(it) }
        return false
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Hides the keyboard only when a registered view loses focus, not when it gains focus.
        if (v != null && !hasFocus && v.id in arrKeyboards) hideKeyboard(v)
    }

    fun unknownComponent() {
        MyLog.e("unknownComponent", javaClass.simpleName)
    }

    private fun hideKeyboard(view: View) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
        // Clearing focus as well keeps the field from holding focus after its keyboard is hidden.
        view.clearFocus()
    }
}
