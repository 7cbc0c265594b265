/*
 * Exposes methods that JavaScript in a WebView can call. openActivity maps a numeric screen ID to
 * an activity and starts it from the stored context. purchaseOf forwards a product ID to the
 * purchase screen, so the bridge must be built with a PurchaseActivity as its context, otherwise
 * the cast throws ClassCastException. Methods marked @JavascriptInterface are invoked on the
 * WebView's own background thread, not the UI thread.
 */
package net.garvilin.app.ontime.model.net

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import net.garvilin.app.ontime.enumerate.JsActivity
import net.garvilin.app.ontime.showToast
import net.garvilin.app.ontime.ui.activity.AppealActivity
import net.garvilin.app.ontime.ui.activity.HelpActivity
import net.garvilin.app.ontime.ui.activity.InformationActivity
import net.garvilin.app.ontime.ui.activity.PurchaseActivity
import net.garvilin.app.ontime.ui.activity.RankActivity
import net.garvilin.app.ontime.ui.activity.SelfProfileActivity
import net.garvilin.app.ontime.ui.activity.TicketActivity

/**
 * JavaScriptとのブリッジ
 */
class JavaScriptBridge(context: Context) {

    /**
     * コンテキスト
     */
    private val myContext = context

    /**
     * JavaScript上（固有のID）から各画面を起動する
     *
     * @param callId ブリッジ先でIDを取得した値
     */
    @JavascriptInterface
    fun openActivity(callId: Int) {
        // Any ID that fromId maps to none of the seven screens listed below falls to the else
        // branch, which shows a toast and starts nothing.
        when(JsActivity.fromId(callId)) {
            JsActivity.PROFILE -> {
                // Each branch starts a plain Intent with no extras, so the target screen receives
                // no data from the page.
                Intent(myContext, SelfProfileActivity::class.java).also {
                    myContext.startActivity(it)
                }
            }
            JsActivity.APPEAL -> {
                Intent(myContext, AppealActivity::class.java).also {
                    myContext.startActivity(it)
                }
            }
            JsActivity.RANK -> {
                Intent(myContext, RankActivity::class.java).also {
                    myContext.startActivity(it)
                }
            }
            JsActivity.TICKET -> {
                Intent(myContext, TicketActivity::class.java).also {
                    myContext.startActivity(it)
                }
            }
            JsActivity.HELP -> {
                Intent(myContext, HelpActivity::class.java).also {
                    myContext.startActivity(it)
                }
            }
            JsActivity.COIN -> {
                Intent(myContext, PurchaseActivity::class.java).also {
                    myContext.startActivity(it)
                }
            }
            // This is the last mapped ID, and anything past it reaches the else branch.
            JsActivity.INFO -> {
                Intent(myContext, InformationActivity::class.java).also {
                    myContext.startActivity(it)
                }
            }
            else -> myContext.showToast("不明なIDです")
        }
    }

    /**
     * WebViewから商品の購入処理を呼び出すためのメソッド
     *
     * @param item 商品ID
     */
    @JavascriptInterface
    fun purchaseOf(item: String) {
        (myContext as PurchaseActivity).purchaseOf(item)
    }
}
