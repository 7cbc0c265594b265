/*
 * Tests the main screen: the unread count and newer marker, the bonus dialogs shown one after
 * another, footer and menu navigation, and the mypage WebView's JavaScript bridge. Server state is
 * arranged under the server's lock before openMain, which starts MainActivity and waits for its
 * loading dialogs. Results are read from views, dialog texts, the server's user record and the
 * intents returned by nextScreen, which takes each started intent off the queue.
 */
package net.garvilin.app.ontime

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import java.time.LocalDate
import net.garvilin.app.ontime.model.net.JavaScriptBridge
import net.garvilin.app.ontime.standin.StandInServer
import net.garvilin.app.ontime.ui.activity.AppealActivity
import net.garvilin.app.ontime.ui.activity.HelpActivity
import net.garvilin.app.ontime.ui.activity.InformationActivity
import net.garvilin.app.ontime.ui.activity.MainActivity
import net.garvilin.app.ontime.ui.activity.PurchaseActivity
import net.garvilin.app.ontime.ui.activity.RankActivity
import net.garvilin.app.ontime.ui.activity.SelfProfileActivity
import net.garvilin.app.ontime.ui.activity.TicketActivity
import net.garvilin.app.ontime.ui.fragment.FootprintFragment
import net.garvilin.app.ontime.ui.fragment.ImageDialog
import net.garvilin.app.ontime.ui.fragment.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainTest : AppTestBase() {

    private fun openMain(): MainActivity = startActivity<MainActivity>().also { loaded(it) }

    @Test
    fun mainShowsUnreadNewerAndEachBonusOneAfterAnother() {
        // Sets up a pending registration bonus, a birthday exactly 30 years before today and one
        // message from a seeded user, to be counted as unread.
        val me = login()
        synchronized(server) {
            me.pendingRegBonus = 100
            me.birthday = LocalDate.now().minusYears(30).toString()
            server.messages.add(StandInServer.Message(999, server.seededUser("さくら").id, me.id, "こんにちは", null, "2026/12/17 10:00"))
        }
        val main = openMain()
        // The one unread message shows as "1".
        assertEquals("1", main.findViewById<TextView>(R.id.tvUnreadMain).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<ImageView>(R.id.ivNewerMain).visibility)
        // the first closed with back, the others with their button: each still shows
        val shown = (1..3).map { i ->
            dialogMessage(main, R.string.dlg_tag_image, R.id.tvMsgImgDlg).also {
                // dialogMessage waits for each next image dialog, so the three messages are
                // collected in the order the dialogs appear.
                if (i > 1) answerDialog(main, R.string.dlg_tag_image, R.id.btAcptImgDlg)
                else (main.supportFragmentManager.findFragmentByTag(main.getString(R.string.dlg_tag_image)) as ImageDialog).requireDialog().onBackPressed()
            }
        }
        // The registration-bonus message comes first, then two free-coin messages.
        assertEquals(listOf("ようこそ\n100コインを追加しました。", "無料コインGET!\n50コインを追加しました。", "無料コインGET!\n10コイン追加しました。"), shown)
        // 60 equals 50 + 10, the two free-coin amounts; the test does not expect the 100 of the
        // first dialog in this balance.
        assertEquals(60, me.coins)
    }

    @Test
    fun footerAndMenuOpenTheirScreens() {
        login()
        val main = openMain()
        main.findViewById<View>(R.id.ibSearchMain).performClick()
        // Each footer button replaces the fragment in flContentMain; the swap is awaited because
        // fragment transactions are not run at once.
        waitFor("search") { main.supportFragmentManager.findFragmentById(R.id.flContentMain) is SearchFragment }
        main.findViewById<View>(R.id.ibChatMain).performClick()
        waitFor("footprints") { main.supportFragmentManager.findFragmentById(R.id.flContentMain) is FootprintFragment }
        main.findViewById<View>(R.id.ibMenuMain).performClick()
        // The menu button shows the menu container.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.clContainerMenu).visibility)
        mapOf(R.id.tvInfoMenu to InformationActivity::class, R.id.tvFunctionMenu to net.garvilin.app.ontime.ui.activity.FunctionActivity::class,
            R.id.tvHelpMenu to HelpActivity::class).forEach { (id, screen) ->
            main.findViewById<View>(id).performClick()
            // Each menu entry must start its own screen; nextScreen removes the intent it returns,
            // so each check sees only the newest one.
            assertEquals(screen.java.name, nextScreen(main).component!!.className)
        }
        // AppCommon's helper opens a screen from the top one
        app.openActivity(HelpActivity::class)
        // The helper starts HelpActivity from MainActivity, the screen on top.
        assertEquals(HelpActivity::class.java.name, nextScreen(main).component!!.className)
    }

    @Test
    fun mypageBridgeOpensItsScreensAndRefusesUnknownIds() {
        login()
        val main = openMain()
        val page = main.findViewById<WebView>(R.id.wvBodyMypage)
        // The mypage HTML is loaded only after data arrives, so the test waits for any load.
        waitFor("mypage") { shadowOf(page).lastLoadDataWithBaseURL != null }
        // The page shows the nickname that login registered, along with the user's target id.
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("たろう さん（ID：${app.mySelf.target}）"))
        // The bridge is fetched from the shadow WebView under the name in class_js_bridge, the
        // name under which the page's script reaches it.
        val bridge = shadowOf(page).getJavascriptInterface(main.getString(R.string.class_js_bridge)) as JavaScriptBridge
        // Ids 1 through 7 map in this order to these seven screens; forEachIndexed supplies i + 1
        // as the id.
        listOf(SelfProfileActivity::class, AppealActivity::class, RankActivity::class, TicketActivity::class, HelpActivity::class,
            PurchaseActivity::class, InformationActivity::class).forEachIndexed { i, screen ->
            bridge.openActivity(i + 1)
            assertEquals(screen.java.name, nextScreen(main).component!!.className)
        }
        bridge.openActivity(99)
        // An unknown id starts nothing and shows a toast instead.
        assertEquals("不明なIDです", lastToast())
    }
}
