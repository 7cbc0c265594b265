/*
 * Shows a coin purchase screen backed by AppBilling. On every resume it posts to the purchase
 * client's coin path, stores the returned rate id and renders the returned HTML in a WebView. URLs
 * that do not contain Constants.apiRoot open in an external app, and a JavaScriptBridge built with
 * this activity is exposed to the page. Billing results come back through the BillingListener
 * callbacks: successful purchases are each posted to the add-point path, counted and consumed, and
 * pending ones are saved. billing is assigned in onCreate, so onResume, purchaseOf and the
 * callbacks depend on onCreate having run first.
 */
package net.garvilin.app.ontime.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import net.garvilin.app.ontime.AppBilling
import net.garvilin.app.ontime.Constants
import net.garvilin.app.ontime.R
import net.garvilin.app.ontime.getMyApp
import net.garvilin.app.ontime.model.entity.GeneralDialogData
import net.garvilin.app.ontime.model.entity.PurchaseSave
import net.garvilin.app.ontime.model.net.JavaScriptBridge
import net.garvilin.app.ontime.showToast
import net.garvilin.app.ontime.ui.base.ActivityBase

class PurchaseActivity : ActivityBase(), AppBilling.BillingListener {
    /**
     * Used as the error text both when the page request fails and when its response is checked.
     */
    private val pageError = "コイン購入ページを取得できません"

    private val ibBack by lazy { findViewById<ImageButton>(R.id.ibBackPurchase) }
    private val wvPurchase by lazy { findViewById<WebView>(R.id.wvBodyPurchase) }
    /**
     * Assigned only in onCreate; any read before that throws UninitializedPropertyAccessException.
     */
    private lateinit var billing: AppBilling

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)
        // 初期化
        AppBilling.getInstance(getMyApp()).also {
            // Billing is prepared before the reference is stored, so later calls see an instance
            // that has already started setup.
            it.prepareToBilling()
            billing = it
        }
        // Clicks go to this activity's onClick override, which handles the back button and passes
        // other ids to ActivityBase.
        ibBack.setOnClickListener(this)
        // WebView初期化
        with(wvPurchase.settings) {
            javaScriptEnabled = true // JavaScriptが動作しない場合にtrueにすると動く
            javaScriptCanOpenWindowsAutomatically = false
            // ズーム機能設定
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false // ズームボタンは表示しない
            // 画像表示制御
            blockNetworkImage = false
            loadsImagesAutomatically = true
        }
        // APIルート外のURLは外部アプリで開く
        wvPurchase.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (request != null) {
                    // Returning true stops the WebView from loading the URL and hands it to an
                    // external app instead. The check is a plain substring match on the whole URL.
                    // A null request falls through to false, so the WebView loads it.
                    if (!request.url.toString().contains(Constants.apiRoot)) {
                        view?.context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString())))
                        return true
                    }
                }
                return false
            }

            // Older WebView versions call this String overload instead of the request one. It
            // applies the same apiRoot rule.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    if (!url.contains(Constants.apiRoot)) {
                        view?.context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        return true
                    }
                }
                return false
            }
        }
        // Exposes the bridge to page scripts under the name held in R.string.class_js_bridge.
        wvPurchase.addJavascriptInterface(JavaScriptBridge(this), getString(R.string.class_js_bridge))
    }

    override fun onResume() {
        super.onResume()
        getMyApp().topActivity = this
        // When offline, no request is sent and no loading indicator is shown.
        if (isOffline()) {
            showOffline()
            return
        }
        showLoading()
        "${billing.getPurchaseClient().pathCoin}".httpPost(billing.getPurchaseClient().getPageParams())
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        showServerError(pageError)
                    }
                    is Result.Success -> {
                        val jrObject = result.value.obj()
                        isResponseNormal(jrObject, pageError)
                        // parseCoinPage returns a pair: first is the nullable HTML and second is
                        // the rate id. The rate id is applied to billing and saved to preferences
                        // even when there is no HTML to show.
                        billing.getPurchaseClient().parseCoinPage(jrObject).also {
                            billing.setRateId(it.second)
                            getMyApp().savePrefAs(getString(R.string.rate_id_save), it.second)
                            // A null base URL means the page is loaded without an origin; link
                            // clicks still pass through the client above.
                            if (it.first != null) wvPurchase.loadDataWithBaseURL(null, it.first!!, htmlMimeType, htmlEncoding, null)
                        }
                    }
                }
                // Runs after both failure and success, so the indicator from showLoading is always
                // closed.
                loading.dismiss()
            }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ibBackPurchase -> {
                // The transition is overridden right after finish so the screen slides out to the
                // right.
                finish()
                overridePendingTransition(R.anim.activity_fix, R.anim.activity_slideout_to_right)
            }
            else -> super.onClick(v)
        }
    }

    /**
     * Skips empty lists and any batch that arrives while the fetching flag is set. Each valid item
     * gets its own add-point request, and each request's callback clears the flag when it
     * finishes.
     */
    override fun onSuccess(saveList: List<PurchaseSave>) {
        if (saveList.isEmpty()) return
        if (billing.getFetchingServer()) return
        billing.setFetchingServer(true)
        // Only the first item in this batch that grants points, and only for a user who is not yet
        // a purchaser, is sent with the ADJUST_PURCHASE_NUMBER tracker.
        var isFirst = !getMyApp().mySelf.purchaser
        // The count is raised inside the loop before each request is sent; the response callbacks
        // read the shared value.
        var nowCnt = 0
        var bonusPoint = 0
        saveList.forEach { it ->
            ++nowCnt
            // An item is posted only if item, orderId and token are non-empty and time is
            // positive. Any other item is marked failed at once.
            if (it.item.isNotEmpty() && it.orderId.isNotEmpty() && it.token.isNotEmpty()
                    && it.time > 0
            ) {
                "${billing.getPurchaseClient().pathAddPoint}".httpPost(
                        billing.getPurchaseClient().getAddPointParams(it)).responseJson { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            showServerError()
                            billing.failedAddPoint(it, "onSuccess - コイン追加サーバエラーです")
                        }
                        is Result.Success -> {
                            val jrObject = result.value.obj()
                            if (isResponseNormal(jrObject)) {
                                // 追加完了
                                val (point, addCount) = billing.getPurchaseClient().parseAddPoint(jrObject)
                                if (addCount > 0) {
                                    // ポイントが取得できた場合のみ広告イベントと完了表示を行う
                                    if (point > 0) {
                                        // 広告ルールが無ければコインは追加されるが広告のイベントは実行しないものです
                                        Constants.adjustAmountMap[it.item]?.also { amount ->
                                            // 初回のみトラッカーを分ける
                                            var tracker: String? = null
                                            if (isFirst) {
                                                isFirst = false
                                                tracker = Constants.ADJUST_PURCHASE_NUMBER
                                            }
                                            getMyApp().adjustSendPurchaseEvent(
                                                Constants.ADJUST_PURCHASE_COUNT, tracker, amount, point.toDouble())
                                        }
                                        bonusPoint = bonusPoint.plus(addCount)
                                        // With three items, lastIndex is 2, so the dialog appears
                                        // once nowCnt has reached 3. It shows bonusPoint, the sum
                                        // of the addCount values counted so far.
                                        if (saveList.lastIndex < nowCnt) {
                                            // 最後の一度表示します（演出）
                                            val data = GeneralDialogData("コイン購入",
                                                "ご購入ありがとうございます。\n${bonusPoint}コインが追加されました。",
                                                R.color.text_general, getMyApp().getString(R.string.dlg_btn_ok))
                                            showGeneralDialog(data)
                                        }
                                    }
                                    // 表示に関わらず追加成功のみ確定させる
                                    it.added = true
                                    // 承認を実行
                                    billing.queryConsumeAsync(it, "onSuccess")
                                } else {
                                    // 追加コインを取得できない場合はエラー
                                    showToast("コインを追加できませんでした")
                                    billing.failedAddPoint(it, "onSuccess - 追加コインが不明です")
                                }
                            } else {
                                // エラーメッセージ
                                showToast("コイン追加レスポンスが不正です")
                                billing.failedAddPoint(it, "onSuccess - コイン追加レスポンスが不正です")
                            }
                        }
                    }
                    // Cleared whatever the outcome of this item's request was.
                    billing.setFetchingServer(false)
                }
            } else {
                // ルールに当てはまらない
                billing.failedAddPoint(it, "onSuccess - キャンセルまたは想定外のエラーです。")
                billing.setFetchingServer(false)
            }
        }
    }

    override fun onPending(pendingList: List<PurchaseSave>) {
        // 購入待ち
        if (pendingList.isNotEmpty()) {
            // The second argument to showToast is passed as true. Each pending purchase is then
            // handed to pendingSave.
            showToast("${pendingList.size}件のお支払いが保留中です。コイン追加はお支払い完了後に実施されます。", true)
            pendingList.forEach {
                billing.pendingSave(it, "onPending")
            }
        }
    }

    override fun onFailure(reason: String?) {
        // A null reason shows nothing.
        if (reason != null) showToast(reason)
    }

    /**
     * Starts a purchase of the given item id, but only when online and billing is ready.
     */
    fun purchaseOf(item: String) {
        if (isOffline()) {
            showOffline()
            return
        }
        if (!billing.isReady()) {
            // A null setup error means setup is still running, so the method returns without any
            // message.
            if (billing.getSetupError() != null) {
                var message = "課金ライブラリの準備が完了していません"
                // Only a non-blank error is added to the message and triggers a new
                // prepareToBilling attempt. A blank error gets the plain message and no retry.
                if (billing.getSetupError()!!.isNotBlank()) {
                    message = "$message\n${billing.getSetupError()}"
                    billing.prepareToBilling() // 再接続します
                }
                showToast(message)
            }
            return
        }
        billing.beginPurchaseOf(this, item)
    }
}
