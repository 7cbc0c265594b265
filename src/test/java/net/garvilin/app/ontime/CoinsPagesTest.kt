/*
 * Tests the coin purchase screen, how purchases are saved and rated by the billing helper, and a
 * few information, help, settings and bridge screens. Each test logs in through the base class,
 * opens a screen with Robolectric, then drives it through listener methods called directly or
 * through view clicks. It reads the outcome from the server's user record, the JSON list kept in
 * preferences under purchase_save, toasts and dialogs. The consume step that follows a successful
 * purchase runs asynchronously, so later state is awaited with waitFor.
 */
package net.garvilin.app.ontime

import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import net.garvilin.app.ontime.model.entity.PurchaseSave
import net.garvilin.app.ontime.ui.activity.AppealActivity
import net.garvilin.app.ontime.ui.activity.FunctionActivity
import net.garvilin.app.ontime.ui.activity.HelpActivity
import net.garvilin.app.ontime.ui.activity.InformationActivity
import net.garvilin.app.ontime.ui.activity.ModelChangeActivity
import net.garvilin.app.ontime.ui.activity.PurchaseActivity
import net.garvilin.app.ontime.ui.activity.RankActivity
import net.garvilin.app.ontime.ui.activity.SelfProfileActivity
import net.garvilin.app.ontime.ui.activity.TicketActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CoinsPagesTest : AppTestBase() {

    /**
     * Waits for the loading dialogs to go before reading the HTML. A WebView that has loaded
     * nothing has a null lastLoadDataWithBaseURL, and the .data access would then fail.
     */
    private fun page(activity: FragmentActivity, id: Int): String {
        loaded(activity)
        return shadowOf(activity.findViewById<WebView>(id)).lastLoadDataWithBaseURL.data
    }

    /**
     * The "[]" default makes an absent preference decode to an empty list rather than null, so
     * waitFor conditions can call isNotEmpty or any on it at once.
     */
    private fun saved(): List<PurchaseSave> =
        Gson().fromJson(app.loadPrefAs(app.getString(R.string.purchase_save), "[]"), Array<PurchaseSave>::class.java).toList()

    /**
     * Only the order and token vary, so a test can blank either one to reach the missing-field
     * path; every other field is fixed.
     */
    private fun purchase(order: String = "GPA.1", token: String = "token-1") = PurchaseSave("96.onti", 5, order, token, 1_700_000_000_000L, "{}", "sig")

    @Test
    fun coinPageLoadsAndPurchaseSaysBillingIsNotReady() {
        login()
        val coins = startActivity<PurchaseActivity>()
        // The page's HTML must mention purchaseOf('96.onti'), the same entry point that the next
        // line calls directly on the activity.
        assertTrue(page(coins, R.id.wvBodyPurchase).contains("purchaseOf('96.onti')"))
        coins.purchaseOf("96.onti")
        // With no billing connection in the test runtime, the purchase is refused with a toast,
        // and the test checks only its opening words.
        assertTrue(lastToast()!!.startsWith("課金ライブラリの準備が完了していません"))
    }

    @Test
    fun successAddsTheCoinsShowsTheTotalThenConsumes() {
        val me = login()
        val coins = startActivity<PurchaseActivity>()
        page(coins, R.id.wvBodyPurchase)
        // Calling onSuccess directly skips Play Billing and goes straight to crediting; the
        // server's record for the user is then expected to hold 96 coins and the purchaser flag.
        coins.onSuccess(listOf(purchase()))
        assertEquals("ご購入ありがとうございます。\n96コインが追加されました。", dialogMessage(coins, R.string.dlg_tag_general, R.id.tvMsgGenDlg))
        assertEquals(96, me.coins)
        assertTrue(me.purchaser)
        // Play Billing is unavailable here, so the consume fails and the added purchase is kept for a retry
        waitFor("kept") { saved().isNotEmpty() }
        // single() fails unless exactly one entry was kept, and added being true records that the
        // coins were already credited before the consume failed.
        assertTrue(saved().single().added)
    }

    @Test
    fun billingStartsFromTheSavedRate() {
        // The rate is saved before the billing helper is used, and the listener below checks that
        // it reaches each PurchaseSave handed back.
        app.savePrefAs(app.getString(R.string.rate_id_save), 7)
        var rates = emptyList<Int>()
        // A bare Activity serves as the BillingListener; only onSuccess records anything, namely
        // the rate of each save in the list.
        val screen = object : android.app.Activity(), AppBilling.BillingListener {
            override fun onSuccess(saveList: List<PurchaseSave>) { rates = saveList.map { it.rate } }
            override fun onPending(pendingList: List<PurchaseSave>) {}
            override fun onFailure(reason: String?) {}
        }
        val billing = AppBilling.getInstance(app).apply { beginPurchaseOf(screen, "96.onti") }
        // Feeds an OK result with one Purchase built from its JSON form, as Play Billing would
        // deliver it, straight into the update callback.
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
            mutableListOf(Purchase("""{"productId":"96.onti","purchaseToken":"token-1","purchaseState":0}""", "sig")))
        // listOf(7) asserts a single save and that it carries the stored rate.
        assertEquals(listOf(7), rates)
    }

    @Test
    fun purchaseMissingItsOrderOrTokenFailsWithoutAddingAndPendingIsSaved() {
        val me = login()
        val coins = startActivity<PurchaseActivity>()
        page(coins, R.id.wvBodyPurchase)
        // One purchase lacks its order and the other its token; the test waits for both to be
        // reported to a path starting with /purchase/error.
        coins.onSuccess(listOf(purchase(order = "")))
        coins.onSuccess(listOf(purchase(token = "")))
        waitFor("reported") { server.errors.any { it.startsWith("/purchase/error") } }
        // Neither invalid purchase may credit coins or be recorded as a purchase on the server.
        assertEquals(0, me.coins)
        assertTrue(server.purchases.isEmpty())
        // A pending purchase is saved with added false, so it is kept without being credited.
        coins.onPending(listOf(purchase(order = "GPA.2", token = "token-2")))
        assertTrue(saved().any { it.token == "token-2" && !it.added })
    }

    @Test
    fun informationHelpAndMessagePushFollowTheServer() {
        val me = login()
        val info = startActivity<InformationActivity>()
        // The list is filled asynchronously, so the test waits for the two entries that the server
        // serves.
        waitFor("information") { info.findViewById<ListView>(R.id.lvBodyInfo).adapter.count == 2 }
        val first = info.findViewById<ListView>(R.id.lvBodyInfo).adapter.getView(0, null, info.findViewById(R.id.lvBodyInfo))
        assertEquals("年末年始のサポートについて", first.findViewById<TextView>(R.id.tvTitleInfo).text.toString())
        // With entries present, the empty-list label stays hidden.
        assertEquals(View.GONE, info.findViewById<View>(R.id.tvEmptyInfo).visibility)

        assertTrue(page(startActivity<HelpActivity>(), R.id.wvBodyHelp).contains("ヘルプ"))

        val function = startActivity<FunctionActivity>()
        val push = function.findViewById<SwitchCompat>(R.id.tsMsgPushFunc)
        // The switch starts checked, from the logged-in user's push setting.
        assertTrue(push.isChecked)
        push.performClick()
        // The server record changes first; the app's own copy and the switch are then awaited
        // together, since both follow the server's answer.
        waitFor("push off") { !me.msgPush }
        waitFor { !app.mySelf.msgPush && !push.isChecked }
        function.findViewById<View>(R.id.tvMdlChgNameFunc).performClick()
        // Tapping the model-change entry must start ModelChangeActivity.
        assertEquals(ModelChangeActivity::class.java.name, nextScreen(function).component!!.className)
    }

    @Test
    fun bridgeScreensGoBack() {
        // Each bridge screen is built without a login or intent extras, and its back button alone
        // must finish it.
        mapOf(SelfProfileActivity::class.java to R.id.ibBackSfpf, AppealActivity::class.java to R.id.ibBackApel,
            RankActivity::class.java to R.id.ibBackRank, TicketActivity::class.java to R.id.ibBackTicket).forEach { (screen, back) ->
            val activity = org.robolectric.Robolectric.buildActivity(screen).setup().get()
            assertFalse(activity.isFinishing)
            activity.findViewById<View>(back).performClick()
            assertTrue(activity.isFinishing)
        }
    }
}
